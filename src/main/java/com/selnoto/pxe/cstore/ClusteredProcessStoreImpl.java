/*
 * Extends the process store so that several nodes on one multicast group share process-store
 * events. The constructor registers a UDP listener and applies the optional port, group and
 * listen-address settings. start() exports an RMI stub, then runs a heartbeat loop, a reaper and
 * an event processor on the multicaster's executor. Heartbeats carry the node id and stub and fill
 * _remoteNodes, which the reaper prunes once entries go stale. Local events are sent to every
 * known node over RMI, while incoming ones wait in a bounded queue until the processor thread
 * applies them. The superclass's private lock and maps are reached by reflection.
 */
package com.selnoto.pxe.cstore;

import com.selnoto.bpms.common.node.health.NodeHealth;
import com.selnoto.pxe.ccomm.ClusterNode;
import com.selnoto.pxe.ccomm.RegistrationMessage;
import com.selnoto.pxe.ccomm.UdpMulticaster;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import javax.sql.DataSource;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ode.bpel.iapi.EndpointReferenceContext;
import org.apache.ode.bpel.iapi.ProcessRegisterable;
import org.apache.ode.bpel.iapi.ProcessState;
import org.apache.ode.bpel.iapi.ProcessStoreEvent;
import org.apache.ode.il.config.OdeConfigProperties;
import org.apache.ode.store.DeploymentUnitDAO;
import org.apache.ode.store.ProcessConfImpl;
import org.apache.ode.store.ProcessStoreImpl;
import org.apache.ode.utils.GUID;

/**
 * Process store that participates in a multicast-ed cluster. Once started, it multicasts heartbeats to the other nodes
 * in the cluster and discovers/monitors active nodes. Process store events fired on one node are delivered to all
 * known remote nodes, which apply them locally.
 */
public class ClusteredProcessStoreImpl extends ProcessStoreImpl implements ProcessRegisterable {
    /**
     * Heartbeats go out every 2000 ms and the reaper allows 4000 ms, so a node that misses about
     * two heartbeats is dropped.
     */
    private static final long HEARTBEAT_INTERVAL = 2 * 1000;
    private static final long REAPER_INTERVAL = HEARTBEAT_INTERVAL * 2;

    /**
     * Configuration keys read in the constructor; when a key is absent the multicaster keeps its
     * own default.
     */
    static final String CLUSTER_PORT_PROPERTY = "cluster.port";

    static final String CLUSTER_GROUP_PROPERTY = "cluster.group";

    static final String CLUSTER_LISTEN_ADDR_PROPERTY = "cluster.listen.addr";

    private static final Log __log = LogFactory.getLog(ClusteredProcessStoreImpl.class);

    String _groupId = "default";

    /**
     * A random id by default. setNodeId must run before start(), because HeartBeater copies the id
     * when it is built; handleRegistration also compares against it to ignore this node's own
     * heartbeats.
     */
    String _nodeId = new GUID().toString();

    /**
     * The local RMI endpoint that remote nodes call; start() exports it.
     */
    final ClusterNode _clusterNode = new ClusterNodeImpl();

    /**
     * The stub from exporting _clusterNode, placed into heartbeats; it is null before start() and
     * after shutdown().
     */
    private ClusterNode _remoteProxy;

    OdeConfigProperties _odeConfig;

    final UdpMulticaster _multicaster = new UdpMulticaster();

    /**
     * Keyed by remote node UUID. The listener thread adds entries, EventSender tasks read them and
     * the Reaper removes them.
     */
    final Map<String, RemoteClusteredNode> _remoteNodes = new ConcurrentHashMap<String, RemoteClusteredNode>();

    /**
     * Holds at most 100 events; enqueueRemoteEvent waits up to 3 seconds for room and otherwise
     * drops the event.
     */
    final BlockingQueue<ProcessStoreEvent> _todo = new LinkedBlockingQueue<ProcessStoreEvent>(100);

    HeartBeater _heartBeat;

    Reaper _reaper;

    private boolean _started;

    /**
     * Volatile so the loops on executor threads see shutdown; shutdown sets it false and then
     * returns early on any later call.
     */
    volatile boolean _run = true;

    private UdpMulticaster.Listener _listener;

    private EventProcessor _processor;

    /**
     * Fallback directories that findDeployDir searches, in the order they were added.
     */
    private final List<File> _deployDirs = new ArrayList<File>();

    /** The superclass's own lock, process map and deployment units (private there). */
    final ReadWriteLock _rw = superField("_rw");

    /**
     * Field initializers run after the super constructor returns, so these read the superclass's
     * already-built objects.
     */
    final Map<QName, ProcessConfImpl> _processes = superField("_processes");

    private final Map<String, ?> _deploymentUnits = superField("_deploymentUnits");

    /**
     * Same as the four-argument constructor with auto set to false.
     */
    public ClusteredProcessStoreImpl(EndpointReferenceContext eprContext, DataSource ds, OdeConfigProperties odeConfig) {
        this(eprContext, ds, odeConfig, false);
    }

    public ClusteredProcessStoreImpl(EndpointReferenceContext eprContext, DataSource ds, OdeConfigProperties odeConfig, boolean auto) {
        super(eprContext, ds, "hib", odeConfig, auto);
        _odeConfig = odeConfig;
        _listener = new UdpMulticaster.Listener(){
            public void onMessage(byte[] msg) {
                handleUdpMessage(msg);
            }
        };
        _multicaster.registerListener(_listener);

        String port = _odeConfig.getProperty(CLUSTER_PORT_PROPERTY);

        // A non-numeric port makes Integer.parseInt throw, and construction fails.
        if (port != null)
            _multicaster.setPort(Integer.parseInt(port));

        String group = _odeConfig.getProperty(CLUSTER_GROUP_PROPERTY);
        if (group != null)
            _multicaster.setGroup(group);

        String listenAddr = _odeConfig.getProperty(CLUSTER_LISTEN_ADDR_PROPERTY);
        if (listenAddr != null)
            _multicaster.setListenAddr(listenAddr);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("\n" + getClass().getName());
        buf.append("\n\tport: " + _odeConfig.getProperty(CLUSTER_PORT_PROPERTY));
        buf.append("\n\tgroup: " + _odeConfig.getProperty(CLUSTER_GROUP_PROPERTY));
        buf.append("\n\tlistenAddr: " + _odeConfig.getProperty(CLUSTER_LISTEN_ADDR_PROPERTY));
        buf.append("\n\tknown remote nodes: " + _remoteNodes.values());
        return buf.toString();
    }

    public void setNodeId(String nodeId) {
        _nodeId = nodeId;
    }

    public void addExternalDeployDir(File deployDir) {
        _deployDirs.add(deployDir);
    }

    /**
     * Repeated calls are no-ops because of _started. The export must come before new
     * HeartBeater(), whose constructor bakes _remoteProxy into the heartbeat bytes; otherwise
     * heartbeats would carry a null stub.
     */
    public synchronized void start() throws Exception {
        if (_started)
            return;
        _multicaster.start();
        // Port 0 lets RMI choose an anonymous port.
        _remoteProxy = (ClusterNode) UnicastRemoteObject.exportObject(_clusterNode, 0);
        _heartBeat = new HeartBeater();
        _reaper = new Reaper();
        _processor = new EventProcessor();
        _multicaster.getExecutor().execute(_heartBeat);
        _multicaster.getExecutor().execute(_reaper);
        _multicaster.getExecutor().execute(_processor);
        this._started = true;

    }

    @Override
    public synchronized void shutdown() {
        if (!_run)
            return;
        try {
            super.shutdown();
        } catch (Exception ex) {
            __log.error("Error shutting down process store", ex);
        }
        _run = false;
        _heartBeat = null;
        _reaper = null;
        _todo.clear();
        try {
            _multicaster.stop();
        } catch (Exception ex) {
            __log.error("Error shutting down multicaster", ex);
        }

        if (_remoteProxy != null) {
            try {
                // With force set to true the object is unexported even while calls are in
                // progress.
                UnicastRemoteObject.unexportObject(_clusterNode, true);
            } catch (Exception ex) {
                __log.error("Error unexporting", ex);
            } finally {
                _remoteProxy = null;
            }
        }
    }

    /**
     * @see org.apache.ode.bpel.iapi.ProcessRegisterable#registerDeploymentUnit(java.io.File, java.lang.String)
     */
	public Collection<QName> registerDeploymentUnit(File deploymentUnitDirectory, String duName) {
        // Fires an ACTIVATED event for each process of the unit, and only when load(duName)
        // succeeds. Because fireEvent is overridden, every event is also broadcast to the remote
        // nodes. A null name returns an empty list.
        __log.debug("Registering DU: " + duName);
        Collection<QName> deployed = new ArrayList<QName>();
        if (duName != null && load(duName)) {

            Collection<QName> pids = listProcesses(duName);
            if (pids != null) {
                for (QName pid : pids) {
                    __log.debug("Firing ACTIVATED event for: " + pid);
                    fireEvent(new ProcessStoreEvent(ProcessStoreEvent.Type.ACTVIATED, pid, duName));
                    deployed.add(pid);
                }
            }
        }
        return deployed;
    }

    /**
     * @see org.apache.ode.bpel.iapi.ProcessRegisterable#unregisterDeploymentUnit(java.io.File, java.lang.String)
     */
	public Collection<QName> unregisterDeploymentUnit(File deploymentUnitDirectory, String duName) {
		// Fires UNDEPLOYED for each process and then unload drops the unit from memory only. The
		// process ids are then removed from the superclass map; when the name is null or load
		// fails the list is empty and nothing is removed.
		__log.debug("Unregistering DU: " + duName);

		final Collection<QName> undeployed = new ArrayList<QName>();
		
		if(duName != null && load(duName)) {
			Collection<QName> allProcesses = this.listProcesses(duName);

			if(allProcesses != null) {
				for (QName pid : allProcesses) {
					__log.debug("Firing UNDEPLOYED event for: " + pid);
					fireEvent(new ProcessStoreEvent(ProcessStoreEvent.Type.UNDEPLOYED, pid, duName));
					undeployed.add(pid);
				}
			}
			
			unload(duName);
		}
		
        // A write lock, because the superclass's process map is being changed.
        _rw.writeLock().lock();
        try {
            _processes.keySet().removeAll(undeployed);
        } finally {
            _rw.writeLock().unlock();
        }
        return undeployed;
    }

    /**
     * A packet that does not parse as a RegistrationMessage is logged and dropped.
     */
    void handleUdpMessage(byte[] msg) {
        RegistrationMessage rmsg;
        try {
            rmsg = new RegistrationMessage(msg);
        } catch (Exception ex) {
            __log.warn("received unexpected packet: " + msg);
            return;
        }

        handleRegistration(rmsg);
    }

    /**
     * Only ACTIVATED and RETIRED are applied; any other type, UNDEPLOYED included, matches no case
     * and is ignored. super.fireEvent notifies local listeners without re-broadcasting, which
     * would otherwise send the event back and forth between nodes.
     */
    void processRemoteEvent(ProcessStoreEvent pse){
        __log.debug("Processing remote event: " + pse);
        switch(pse.type) {
            case ACTVIATED:
                if (load(pse.deploymentUnit)) {
                    super.fireEvent(pse);
                }
                break;
            case RETIRED:
                if (load(pse.deploymentUnit)) {
                    setRetiredPackageSilently(pse.deploymentUnit, pse.pid);
                }
                break;
        }
    }

    /**
     * Drops the deployment unit from this node's memory; the database keeps it.
     */
    protected void unload(String duName) {
        _rw.writeLock().lock();
        try {
            _deploymentUnits.remove(duName);
        } finally {
            _rw.writeLock().unlock();
        }
    }

    /**
     * Marks the process retired in this node's memory only: no database write, no event.
     */
    protected void setRetiredPackageSilently(String duName, QName pid) {
        // A read lock is enough: the map is only read, and the state change happens on the
        // ProcessConfImpl object. Reflection errors are logged and not rethrown.
        _rw.readLock().lock();
        try {
            ProcessConfImpl conf = _processes.get(pid);
            if (conf != null) {
                Method setState = ProcessConfImpl.class.getDeclaredMethod("setState", ProcessState.class);
                setState.setAccessible(true);
                setState.invoke(conf, ProcessState.RETIRED);
            }
        } catch (Exception ex) {
            __log.error("Error retiring " + pid + " of " + duName, ex);
        } finally {
            _rw.readLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T superField(String name) {
        try {
            Field f = ProcessStoreImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(this);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    protected File findDeployDir(DeploymentUnitDAO dudao) {
        File f = super.findDeployDir(dudao);
        if (f != null && f.exists())
            return f;

        for (File ddir : _deployDirs) {
            f = new File(ddir, dudao.getName());
            if (f.exists())
                return f;
        }

        return null;
    }

    protected void handleRegistration(RegistrationMessage rmsg) {
        // Ignores this node's own heartbeats. An unknown UUID gets a new entry with its stub,
        // while a known one only refreshes lastSeen, and its stored stub is kept.
        if (rmsg.nodeUUID.equals(_nodeId))
            return;
        if (!_remoteNodes.containsKey(rmsg.nodeUUID)) {
            __log.info("New registration message: " + rmsg);
            _remoteNodes.put(rmsg.nodeUUID, new RemoteClusteredNode(rmsg.nodeUUID, rmsg.nodeRMI));
        } else
            _remoteNodes.get(rmsg.nodeUUID).lastSeen = System.currentTimeMillis();
    }

    protected void enqueueRemoteEvent(ProcessStoreEvent o) {
        try {
            // On timeout or interrupt the event is lost and only a warning is logged.
            if (!_todo.offer(o, 3, TimeUnit.SECONDS)) {
                __log.warn("Did not process remote event, too busy: " + o);
            }
        } catch (InterruptedException e) {
            __log.warn("Did not process remote event, interrupted: " + o);
        }
    }

    @Override
    protected void fireEvent(ProcessStoreEvent pse) {
        // Local listeners run first; the broadcast goes to the executor so the caller does not
        // wait on RMI.
        super.fireEvent(pse);
        _multicaster.getExecutor().execute(new EventSender(pse));
    }

    class EventSender implements Runnable {
        ProcessStoreEvent _pse;

        EventSender(ProcessStoreEvent pse) {
            _pse = pse;
        }

        public void run() {
            // Each node is tried once, and a failure for one node is logged without stopping
            // delivery to the others.
            for (RemoteClusteredNode rcn : _remoteNodes.values()) {
                try {
                    rcn.node.handleEvent(_pse);
                } catch (Throwable ex) {
                    __log.warn("Error delivering event to remote node. ", ex);
                }
            }
        }

    }

    class ClusterNodeImpl implements ClusterNode {
        /**
         * Runs on an RMI thread and only queues the event, so the remote caller returns quickly.
         */
        public void handleEvent(ProcessStoreEvent o) throws RemoteException {
            if (__log.isDebugEnabled())
                __log.debug("Received event: " + o);
            enqueueRemoteEvent(o);
        }
    }

    class RemoteClusteredNode {
        /**
         * Set when the entry is created, refreshed by handleRegistration and checked by Reaper.
         */
        long lastSeen;
        String nodeUUID;
        ClusterNode node;

        RemoteClusteredNode(String nodeUUID, ClusterNode node) {
            lastSeen = System.currentTimeMillis();
            this.nodeUUID = nodeUUID;
            this.node = node;
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer(super.toString());
            buf.append("[" + nodeUUID);
            buf.append(" last seen " + (System.currentTimeMillis() - lastSeen) / 1000.0 + "secs ago]");
            return buf.toString();
        }
    }

    class Reaper implements Runnable {
        public void run() {
            // Example: with lastSeen at 10000 and now at 12500, 14000 > 12500, so the node stays
            // and min = min(5000, 1500) = 1500. It is reaped from now = 14000. With no nodes the
            // loop sleeps 5000 ms.
            while (_run) {
                long now = System.currentTimeMillis();
                long min = 5000L;

                // If the last heartbeat is older than the reaper interval, reap;
                // otherwise, sleep until the earliest reapable entry.
                HashSet<String> stale = new HashSet<String>();
                for (Map.Entry<String, RemoteClusteredNode> rn : _remoteNodes.entrySet()) {
                    if (rn.getValue().lastSeen + REAPER_INTERVAL <= now) {
                        __log.info("Remote node " + rn.getKey() + " is stale, removing.");
                        stale.add(rn.getKey());
                    } else {
                        min = Math.min(min, rn.getValue().lastSeen + REAPER_INTERVAL - now);
                    }
                }
                // Stale keys are removed after the loop, not while iterating the entries.
                _remoteNodes.keySet().removeAll(stale);
                try {
                    Thread.sleep(min);
                } catch (InterruptedException e) {
                    ;
                }
            }
        }
    }

    class HeartBeater implements Runnable {
        byte[] _msg;

        HeartBeater() {
            // The message is built once, so later changes to _nodeId or _remoteProxy are not sent.
            RegistrationMessage rmsg = new RegistrationMessage();
            rmsg.groupId = _groupId;
            rmsg.nodeUUID = _nodeId;
            rmsg.nodeRMI = _remoteProxy;
            _msg = rmsg.getBytes();
        }

        public void run() {
            while (_run) {
                try {
                    // An unhealthy node stops sending heartbeats, so other nodes reap it after
                    // about 4 seconds.
                    if(NodeHealth.isNodeHealthy()) {
                        _multicaster.sendMessage(_msg);
                    } else {
                        __log.debug("Node is unhealthy. So, not sending any heartbeat");
                    }

                } catch (Exception ex) {
                    __log.warn("Error sending heartbeat mutlicast: " + ex.getMessage());
                }

                try {
                    Thread.sleep(HEARTBEAT_INTERVAL);
                } catch (InterruptedException e) {
                    ;
                }
            }
        }
    }

    class EventProcessor implements Runnable {

        public void run() {
            while (_run) {
                ProcessStoreEvent pse;
                try {
                    // The 1-second timeout makes the loop recheck _run at least once a second.
                    pse = _todo.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    __log.debug("EventProcessor thread interrupted", e);
                    continue;
                }

                // An event taken after shutdown is dropped.
                if (!_run)
                    return;
                if (pse != null)
                    processRemoteEvent(pse);
            }
        }

    }

}
