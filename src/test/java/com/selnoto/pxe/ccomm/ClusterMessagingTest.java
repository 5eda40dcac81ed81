/*
 * Tests UdpMulticaster's delivery and RegistrationMessage's checks on incoming bytes, using a real
 * multicast socket and real RMI export.
 */
package com.selnoto.pxe.ccomm;

import static org.junit.Assert.*;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.ode.bpel.iapi.ProcessStoreEvent;
import org.junit.Test;

public class ClusterMessagingTest {

    /**
     * Serializable so that the object itself, not a stub, can be put in a message to test
     * rejection.
     */
    static class Node implements ClusterNode, Serializable {
        public void handleEvent(ProcessStoreEvent pse) {
        }
    }

    @Test
    public void eachListenerGetsItsOwnCopyBetweenStartAndStop() throws Exception {
        UdpMulticaster m = new UdpMulticaster();
        // Port 7773 is shared with the second multicaster below.
        m.setPort(7773);
        BlockingQueue<byte[]> first = new LinkedBlockingQueue<byte[]>(), second = new LinkedBlockingQueue<byte[]>();
        m.registerListener(first::add);
        m.registerListener(second::add);
        // Sent before start, so no listener may get it; the final poll shows it never arrived.
        m.sendMessage("before start".getBytes());
        m.start();
        try {
            m.sendMessage("hello".getBytes());
            byte[] one = first.poll(5, TimeUnit.SECONDS), two = second.poll(5, TimeUnit.SECONDS);
            assertEquals("hello", new String(one));
            assertArrayEquals(one, two);
            // Equal contents but separate arrays, so one listener changing its bytes cannot affect
            // another.
            assertNotSame(one, two);
        } finally {
            m.stop();
        }
        // After stop, neither its own send nor another sender on the same port may reach the
        // listener.
        m.sendMessage("after stop".getBytes());
        UdpMulticaster other = new UdpMulticaster();
        other.setPort(7773);
        other.start();
        other.sendMessage("to nobody".getBytes());
        other.stop();
        assertNull(first.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void onlyCompleteMessagesWithTheMagicAreRead() throws Exception {
        RegistrationMessage msg = new RegistrationMessage();
        msg.nodeUUID = "node-1";
        Node node = new Node();
        // Port 0 lets RMI choose a port; the returned stub is what a real message carries.
        msg.nodeRMI = (ClusterNode) UnicastRemoteObject.exportObject(node, 0);
        try {
            RegistrationMessage read = new RegistrationMessage(msg.getBytes());
            // groupId was never set, so the read message carries "default".
            assertEquals("default:node-1", read.groupId + ":" + read.nodeUUID);
            assertEquals(msg.nodeRMI, read.nodeRMI);
        } finally {
            UnicastRemoteObject.unexportObject(node, true);
        }

        byte[] wrongMagic = msg.getBytes();
        wrongMagic[8] = 'X'; // first letter of the magic
        // Covers a corrupted magic, bytes that are not a message, and an empty message with no
        // fields set.
        byte[][] bad = { wrongMagic, "garbage".getBytes(), new RegistrationMessage().getBytes() };
        for (byte[] b : bad) {
            try {
                new RegistrationMessage(b);
                fail("read " + new String(b));
            } catch (IllegalArgumentException expected) {
            }
        }
        // Only an RMI stub is read: a node object itself is not deserialized.
        msg.nodeRMI = node;
        try {
            new RegistrationMessage(msg.getBytes());
            fail("read a serialized node");
        } catch (IllegalArgumentException expected) {
            // The read refuses the class itself, and the refusal is wrapped as the cause of the
            // IllegalArgumentException.
            assertTrue(expected.getCause() instanceof InvalidClassException);
        }
    }
}
