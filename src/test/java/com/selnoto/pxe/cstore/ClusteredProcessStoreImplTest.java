/*
 * Builds store a (last constructor argument true) and store b (false) on one in-memory Derby
 * database, started once for the whole class. Before each test it waits until each store lists the
 * other in _remoteNodes. Listeners registered before start copy every event into aEvents and
 * bEvents, and count() tallies them by type and process. Tests deploy, retire, unregister and
 * register units through one store and poll the other with waitFor. Some tests also start extra
 * stores, on the default or on a configured port and group, to check discovery, unhealthy nodes,
 * external deploy directories and shutdown.
 */
package com.selnoto.pxe.cstore;

import static org.junit.Assert.*;

import com.selnoto.pxe.ccomm.ClusterNode;
import com.selnoto.pxe.ccomm.UdpMulticaster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.ode.bpel.iapi.ProcessState;
import org.apache.ode.bpel.iapi.ProcessStoreEvent;
import org.apache.ode.il.config.OdeConfigProperties;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two clustered stores on one database, talking over real multicast and RMI.
 */
public class ClusteredProcessStoreImplTest {
    /**
     * Shared by every store, including the extra ones made in single tests, which all see the same
     * tables.
     */
    static EmbeddedDataSource ds;
    static ClusteredProcessStoreImpl a, b;
    /**
     * Copy-on-write lists, because events can be added from other threads while count iterates
     * them without a ConcurrentModificationException.
     */
    static final List<ProcessStoreEvent> aEvents = new CopyOnWriteArrayList<ProcessStoreEvent>();
    static final List<ProcessStoreEvent> bEvents = new CopyOnWriteArrayList<ProcessStoreEvent>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startTwoNodes() throws Exception {
        ds = new EmbeddedDataSource();
        // The memory: prefix keeps the Derby database in memory, and "create" makes it on first
        // connection.
        ds.setDatabaseName("memory:cstore");
        ds.setCreateDatabase("create");
        a = node(new Properties(), true);
        b = node(new Properties(), false);
        // Listeners come before start so that no event is missed.
        a.registerListener(aEvents::add);
        b.registerListener(bEvents::add);
        a.start();
        b.start();
    }

    @AfterClass
    public static void stopNodes() {
        b.shutdown();
        a.shutdown();
    }

    @Before
    public void waitForDiscovery() throws Exception {
        // Also restores discovery if an earlier test left a node dropped.
        waitFor(() -> knows(a, b) && knows(b, a));
    }

    static ClusteredProcessStoreImpl node(Properties props, boolean auto) {
        // The "ode-axis2." prefix makes keys such as ode-axis2.cluster.port visible to the store.
        return new ClusteredProcessStoreImpl(null, ds, new OdeConfigProperties(props, "ode-axis2."), auto);
    }

    static boolean knows(ClusteredProcessStoreImpl node, ClusteredProcessStoreImpl other) {
        return node._remoteNodes.containsKey(other._nodeId);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        // Checks the condition first, then fails once 10 seconds have passed, polling every 100
        // ms.
        for (long end = System.currentTimeMillis() + 10000; !c.holds(); Thread.sleep(100))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    static int count(List<ProcessStoreEvent> events, ProcessStoreEvent.Type type, QName pid) {
        int n = 0;
        for (ProcessStoreEvent e : events)
            if (e.type == type && e.pid.equals(pid))
                n++;
        return n;
    }

    /** Copies the test unit into parent/name. */
    static File unit(File parent, String name) throws Exception {
        // Files.copy fails on an existing target, so each test uses its own unit name.
        File dir = new File(parent, name);
        dir.mkdirs();
        for (File f : new File("stubs/echo").listFiles())
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        return dir;
    }

    @Test
    public void heartbeatsKeepLiveNodesAndUnhealthyNodesAreDropped() throws Exception {
        // For 5 seconds a must keep knowing b at every 100 ms check, so heartbeats keep the entry
        // alive.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100))
            assertTrue("live node reaped", knows(a, b));
        assertTrue(a.toString().contains("known remote nodes: [") && a.toString().contains(b._nodeId));

        // The node health check reads this property, so every store in this JVM becomes unhealthy,
        // not only b.
        System.setProperty("node.healthy", "false");
        try {
            waitFor(() -> !knows(a, b));
            // Waits a further 2.5 seconds to show that an unhealthy b is not learnt again.
            Thread.sleep(2500);
            assertFalse("unhealthy node learnt", knows(a, b));
        } finally {
            // Cleared in finally so the later tests and the rediscovery below run with healthy
            // nodes.
            System.clearProperty("node.healthy");
        }
        waitFor(() -> knows(a, b));
    }

    @Test
    public void activationReachesTheOtherNodeAndRetirementIsSilentThere() throws Exception {
        QName pid = a.deploy(unit(tmp.getRoot(), "retire")).iterator().next();
        // The enum's own spelling ACTVIATED is used; b must see exactly one activation.
        waitFor(() -> count(bEvents, ProcessStoreEvent.Type.ACTVIATED, pid) == 1);
        assertEquals(ProcessState.ACTIVE, b.getProcessConfiguration(pid).getState());

        a.setRetiredPackage(a.getProcessConfiguration(pid).getPackage(), true);
        waitFor(() -> b.getProcessConfiguration(pid).getState() == ProcessState.RETIRED);
        // Gives b time for any late RETIRED event before asserting that none came.
        Thread.sleep(500);
        assertEquals(0, count(bEvents, ProcessStoreEvent.Type.RETIRED, pid));
        assertEquals(1, count(aEvents, ProcessStoreEvent.Type.ACTVIATED, pid));
        assertEquals(1, count(aEvents, ProcessStoreEvent.Type.RETIRED, pid));
    }

    @Test
    public void unregisterDropsTheUnitFromMemoryAndRegisterBringsItBack() throws Exception {
        Collection<QName> pids = a.deploy(unit(tmp.getRoot(), "reg"));
        QName pid = pids.iterator().next();
        String du = a.getProcessConfiguration(pid).getPackage();
        waitFor(() -> b.getProcessConfiguration(pid) != null);

        // With a null directory, unregister returns the unit's pids, forgets them in b's memory
        // only, and fires UNDEPLOYED; an unknown name returns an empty list.
        assertEquals(new ArrayList<QName>(pids), b.unregisterDeploymentUnit(null, du));
        assertNull(b.getProcessConfiguration(pid));
        assertEquals(1, count(bEvents, ProcessStoreEvent.Type.UNDEPLOYED, pid));
        assertEquals(Collections.emptyList(), b.unregisterDeploymentUnit(null, "unknown"));

        // Registration reads the unit back from the database; b's second activation also reaches
        // a, so both then count two.
        assertEquals(new ArrayList<QName>(pids), b.registerDeploymentUnit(null, du));
        assertEquals(ProcessState.ACTIVE, b.getProcessConfiguration(pid).getState());
        assertEquals(2, count(bEvents, ProcessStoreEvent.Type.ACTVIATED, pid));
        waitFor(() -> count(aEvents, ProcessStoreEvent.Type.ACTVIATED, pid) == 2);
    }

    @Test
    public void externalDeployDirFindsAUnitWhoseDirectoryIsGone() throws Exception {
        File dir = unit(tmp.newFolder("old"), "moved");
        QName pid = a.deploy(dir).iterator().next();
        String du = a.getProcessConfiguration(pid).getPackage();
        waitFor(() -> b.getProcessConfiguration(pid) != null);
        File ext = tmp.newFolder("ext");
        // Renaming moves the unit out of the path that deploy recorded, so only an external deploy
        // directory can find it.
        assertTrue(dir.renameTo(new File(ext, dir.getName())));

        // Neither store is started; registering needs only the database and the deploy
        // directories.
        ClusteredProcessStoreImpl withExt = node(new Properties(), false);
        ClusteredProcessStoreImpl without = node(new Properties(), false);
        withExt.addExternalDeployDir(ext);
        try {
            // Only the store with ext added finds the unit by its name and returns its pid.
            assertEquals(Collections.singletonList(pid), withExt.registerDeploymentUnit(null, du));
            assertEquals(Collections.emptyList(), without.registerDeploymentUnit(null, du));
        } finally {
            withExt.shutdown();
            without.shutdown();
        }
    }

    @Test
    public void configuredNodesUseTheirPortAndGroupAndSurviveBadPackets() throws Exception {
        Properties props = new Properties();
        props.setProperty("ode-axis2.cluster.port", "7772");
        props.setProperty("ode-axis2.cluster.group", "224.5.6.8");
        props.setProperty("ode-axis2.cluster.listen.addr", "0.0.0.0");
        ClusteredProcessStoreImpl c = node(props, false), d = node(props, false);
        UdpMulticaster sender = new UdpMulticaster();
        sender.setPort(7772);
        sender.setGroup("224.5.6.8");
        ByteArrayOutputStream wrongMagic = new ByteArrayOutputStream();
        // Writes a stream header and a UTF string with the wrong magic, a packet that is well
        // formed but foreign.
        ObjectOutputStream oos = new ObjectOutputStream(wrongMagic);
        oos.writeUTF("NOTMAGIC");
        oos.close();
        try {
            c.start();
            sender.start();
            // c is already listening when both bad packets arrive, and its discovery of d
            // afterwards shows it survived them.
            sender.sendMessage("garbage".getBytes());
            sender.sendMessage(wrongMagic.toByteArray());
            d.start();
            waitFor(() -> knows(c, d) && knows(d, c));
            // a listens on the default port and group, so it never hears c.
            assertFalse(knows(a, c));
        } finally {
            sender.stop();
            c.shutdown();
            d.shutdown();
        }
    }

    @Test
    public void aNodeThatShutsDownIsUnexportedAndDropped() throws Exception {
        ClusteredProcessStoreImpl c = node(new Properties(), false);
        c.start();
        waitFor(() -> knows(a, c));
        // Keeps a's stub for c so it can be called after c shuts down.
        ClusterNode stub = a._remoteNodes.get(c._nodeId).node;
        c.shutdown();
        try {
            // c's shutdown unexports its RMI object, so any call on the old stub throws
            // NoSuchObjectException.
            stub.handleEvent(new ProcessStoreEvent(ProcessStoreEvent.Type.ACTVIATED, null, "du"));
            fail("still exported");
        } catch (NoSuchObjectException expected) {
        }
        // a must also drop c from its known nodes.
        waitFor(() -> !knows(a, c));
    }
}
