/*
 * Joins a UDP multicast group, sends byte arrays to it, and passes each received datagram to every
 * registered listener. start opens the socket, joins the group and launches a receiver loop on the
 * executor. Each received packet is dispatched as a further executor task, so listeners run off
 * the receiver thread. stop clears the receiver's flag and closes the socket, which ends the loop.
 * While the multicaster is stopped, or after start failed with a socket error, sendMessage drops
 * messages.
 */
package com.selnoto.pxe.ccomm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Broadcast/receive messages over UDP multicast.
 */
public class UdpMulticaster {

    private static final Log __log = LogFactory.getLog(UdpMulticaster.class);

    /** Destination group address. */
    String _group = "224.5.6.7";

    /** Destination port. */
    int _port = 7771;

    /** UDP Socket. */
    volatile MulticastSocket _socket;

    InetAddress _addr;

    String _listenAddr = null;

    /**
     * This is the largest datagram read; the socket discards the rest of a longer packet.
     */
    int _maxBuf = 4096;

    /**
     * Because the list is copy-on-write, listeners can be added while packets are being
     * dispatched, and each dispatch walks a snapshot.
     */
    CopyOnWriteArrayList<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

    /** Runs the receiver and the processing of received packets. */
    Executor _e = Executors.newCachedThreadPool(new SimpleThreadFactory());

    Receiver _receiver;

    public interface Listener {
        void onMessage(byte[] m);
    }

    /**
     * Specify the address on which to listen for messages.
     */
    public void setListenAddr(String listenAddr) {
        _listenAddr = listenAddr;
        __log.trace("Set listenAddr=" + _listenAddr);
    }

    /**
     * Specify the multicast group address.
     */
    public void setGroup(String grp) {
        _group = grp;
        __log.trace("Set group=" + _group);
    }

    /**
     * Specify the multicast port.
     */
    public void setPort(int port) {
        _port = port;
        __log.trace("Set port=" + port);
    }

    /**
     * Set the executor used for receiving and processing messages.
     */
    public void setExecutor(Executor e) {
        // Only tasks submitted after this call use the new executor, so set it before start.
        _e = e;
        __log.trace("Set executor=" + e);
    }

    public Executor getExecutor() {
        return _e;
    }

    public synchronized void start() throws IOException {
        // Calling start again while the socket is open does nothing.
        if (_socket != null) {
            __log.debug("skipping multicaster start(), already started");
            return;
        }
        
        try {
        __log.info("Starting UDP multicaster");
        _addr = InetAddress.getByName(_group);
        InetSocketAddress socketAddr = _listenAddr == null ? new InetSocketAddress(_port) : new InetSocketAddress(_listenAddr, _port);
        _socket = new MulticastSocket(socketAddr);
        _socket.joinGroup(_addr);
        _receiver = new Receiver();
        _e.execute(_receiver);
        __log.debug("UDP multicaster started, listening on " + socketAddr + " broadcasting on " + _addr);
        } catch ( SocketException se ) {
            // Leaving the socket null keeps the multicaster in the stopped state. Other I/O
            // errors, such as an unresolvable group name, propagate instead.
            _socket = null;
            __log.error("Multicast couldn't be initialized (no network?), clustering will be disabled.", se);
        }
    }

    public synchronized void stop() throws IOException {
        if (_socket == null) {
            __log.debug("skipping multicaster stop(), already stopped");
            return;
        }
        __log.debug("stopping UDP multicaster");
        // The flag is cleared before the close, so the receiver, woken by the close with an
        // exception, leaves its loop instead of calling receive again.
        _receiver._run = false;
        try {
            _socket.leaveGroup(_addr);
        } finally {
            _socket.close();
            _addr = null;
            _socket = null;
        }
        __log.debug("UDP multicaster stopped");
    }

    public void sendMessage(byte[] data) throws IOException {
        // The field is read once into a local so a concurrent stop cannot null it between the
        // check and the send.
        MulticastSocket socket = _socket;
        // Silently drop the message when not started
        if (socket != null) {
            if (__log.isTraceEnabled()) {
                try {
                    __log.trace("sending UDP multicast packet " + new String(data));
                } catch (RuntimeException rex) {
                    // ignore, only for log
                }
            }
            DatagramPacket dp = new DatagramPacket(data, data.length);
            dp.setAddress(_addr);
            dp.setPort(_port);
            socket.send(dp);
        }
    }

    public void registerListener(Listener l) {
        _listeners.add(l);
    }

    private class Receiver implements Runnable {
        volatile boolean _run = true;

        public void run() {
            while (_run) {
                // Each packet gets a fresh buffer because the packet is handed to another thread
                // while this loop receives the next one.
                DatagramPacket packet = new DatagramPacket(new byte[_maxBuf], _maxBuf);
                try {
                    _socket.receive(packet);
                    
                    if (__log.isTraceEnabled()) {
                        try {
                            __log.trace("received UDP multicast packet: " + new String(packet.getData()));
                        } catch (RuntimeException rx) {
                            // ignore, only for logging
                        }
                    }

                    // Drops a packet that arrived while stop was in progress.
                    if (_run) {
                        // We process the message in a separate thread (completely asynch).
                        _e.execute(new ProcessPacket(packet));
                    }

                } catch (IOException io) {
                    // ignore
                }
            }

        }

    }

    private class ProcessPacket implements Runnable {
        DatagramPacket _packet;

        ProcessPacket(DatagramPacket packet) {
            _packet = packet;
        }

        public void run() {
            // We are ignoring ALL errors on listeners.
            for (Listener l : _listeners) {
                try {
                    // Give each listener its own copy of the payload.
                    byte[] buf = new byte[_packet.getLength()];
                    // Copies only getLength() bytes, so listeners never see the unused tail of the
                    // receive buffer.
                    System.arraycopy(_packet.getData(), 0, buf, 0, _packet.getLength());
                    l.onMessage(buf);
                } catch (Throwable t) {
                }
            }

        }

    }

    private class SimpleThreadFactory implements ThreadFactory {
        int threadNumber = 0;

        public Thread newThread(Runnable r) {
            ++threadNumber;
            Thread t = new Thread(r, "UdpMulticaster-" + threadNumber);
            // Daemon threads, so a blocked receiver does not keep the JVM alive. The threads are
            // named UdpMulticaster-1, UdpMulticaster-2 and so on.
            t.setDaemon(true);
            return t;
        }

    }
}
