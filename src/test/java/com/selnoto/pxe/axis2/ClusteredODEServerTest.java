/*
 * Starts full ODE servers with ClusterExample.startNode, all on one copy of ODE's Derby database,
 * and checks what a clustered node sets up. The checks cover the process store it picks, its
 * deploy directories, its scheduler node id and its multicast heartbeats. A separate multicaster,
 * ear, hears every heartbeat for the whole class and turns each packet into a RegistrationMessage
 * in the heard queue, which is emptied before each test. Private fields are read through field(),
 * and the last test drops a unit on one node and waits for another to activate it.
 */
package com.selnoto.pxe.axis2;

import static org.junit.Assert.*;

import com.selnoto.pxe.ccomm.RegistrationMessage;
import com.selnoto.pxe.ccomm.UdpMulticaster;
import com.selnoto.pxe.cstore.ClusteredProcessStoreImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.rmi.NoSuchObjectException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.apache.ode.axis2.ODEServer;
import org.apache.ode.bpel.engine.BpelEngineImpl;
import org.apache.ode.bpel.engine.BpelServerImpl;
import org.apache.ode.bpel.iapi.ProcessState;
import org.apache.ode.scheduler.simple.SimpleScheduler;
import org.apache.ode.store.ProcessStoreImpl;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Nodes started by ODE's own init on ODE's database, as the example starts them.
 */
public class ClusteredODEServerTest {
    /**
     * One database directory for the whole class, so every node in every test shares the same
     * copied database.
     */
    @ClassRule
    public static TemporaryFolder dbDir = new TemporaryFolder();

    /**
     * A fresh folder per test, which gives each node its own app root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File db;

    /**
     * Uses the default port and group; startNode's properties set neither, so this listener hears
     * the nodes' heartbeats.
     */
    static final UdpMulticaster ear = new UdpMulticaster();

    static final BlockingQueue<RegistrationMessage> heard = new LinkedBlockingQueue<RegistrationMessage>();

    @BeforeClass
    public static void copyDatabaseAndListen() throws Exception {
        db = new File(dbDir.getRoot(), "db");
        // The copy goes into a new folder because Files.copy fails if the target already exists.
        ClusterExample.copy(new File("target/ode-db/derby-jpadb"), db);
        ear.registerListener(m -> heard.add(new RegistrationMessage(m)));
        ear.start();
    }

    @AfterClass
    public static void stopListening() throws Exception {
        ear.stop();
    }

    @Before
    public void forget() {
        // Drops heartbeats left over from an earlier test's nodes, so each test's polls see only
        // its own nodes.
        heard.clear();
    }

    ClusteredODEServer node(String serverId, String props) throws Exception {
        return ClusterExample.startNode(tmp.newFolder(), serverId, db, props);
    }

    /**
     * getDeclaredField sees only fields declared in c itself, not inherited ones, so callers name
     * the declaring class (for example ODEServer.class for _scheduler on a ClusteredODEServer).
     */
    static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void servletGivesThePlainServerWithoutTheEnterpriseOption() {
        // The licence check grants no option, so the servlet must build a plain ODEServer rather
        // than a clustered one.
        assertSame(ODEServer.class, new ClusteredODEAxisServlet().createODEServer().getClass());
    }

    @Test
    public void clusteredNodeHeartbeatsItsIdUntilShutDown() throws Exception {
        // The props text is appended to conf/ode-axis2.properties; the comma list must arrive as
        // Files in the same order.
        ClusteredODEServer node = node("node-x", "pxe.clustered.deployDirs=/ext/one,/ext/two\n");
        RegistrationMessage beat;
        try {
            assertTrue(node.getProcessStore() instanceof ClusteredProcessStoreImpl);
            assertEquals(Arrays.asList(new File("/ext/one"), new File("/ext/two")),
                    field(node.getProcessStore(), ClusteredProcessStoreImpl.class, "_deployDirs"));
            // On timeout poll returns null, and the next line then fails with a
            // NullPointerException.
            beat = heard.poll(5, TimeUnit.SECONDS);
            assertEquals("node-x", beat.nodeUUID);
            Object scheduler = field(node, ODEServer.class, "_scheduler");
            // The scheduler's node id must equal the serverId from cluster-config.xml, the same id
            // the heartbeat carries.
            assertEquals("node-x", field(scheduler, SimpleScheduler.class, "_nodeId"));
        } finally {
            node.shutDown();
        }
        // Clears beats sent before shutDown finished, so the next poll checks only for beats after
        // it.
        heard.clear();
        assertNull(heard.poll(2500, TimeUnit.MILLISECONDS));
        try {
            // After shutDown the node's RMI object is unexported, so calling the stub taken from
            // the last heartbeat throws NoSuchObjectException.
            beat.nodeRMI.handleEvent(null);
            fail("still exported");
        } catch (NoSuchObjectException expected) {
        }
    }

    @Test
    public void nodeWithoutClusterConfigUsesARandomId() throws Exception {
        // A null serverId means startNode writes no cluster-config.xml.
        ClusteredODEServer node = node(null, "");
        try {
            String id = heard.poll(5, TimeUnit.SECONDS).nodeUUID;
            // The id is at least 20 word characters, and the scheduler must use the same id.
            assertTrue(id, id.matches("\\w{20,}"));
            assertEquals(id, field(field(node, ODEServer.class, "_scheduler"), SimpleScheduler.class, "_nodeId"));
        } finally {
            node.shutDown();
        }
    }

    @Test
    public void withoutClusteringOdesOwnStoreIsUsedAndNothingIsMulticast() throws Exception {
        ClusteredODEServer node = node("node-off", "ode-axis2.clustering.enable=false\n");
        try {
            // The exact class is checked, so a clustered subclass of ProcessStoreImpl would fail
            // this test.
            assertSame(ProcessStoreImpl.class, node.getProcessStore().getClass());
            assertNull(heard.poll(2500, TimeUnit.MILLISECONDS));
        } finally {
            node.shutDown();
        }
    }

    @Test
    public void unitDroppedOnNodeABecomesActiveOnNodeB() throws Exception {
        ClusteredODEServer a = node("A", ""), b = node("B", "");
        try {
            // A's scheduler records heartbeats by node id; the loop polls every 100 ms and fails
            // after 10 seconds without B.
            Map<?, ?> beats = (Map<?, ?>) field(field(a, ODEServer.class, "_scheduler"), SimpleScheduler.class, "_lastHeartBeat");
            for (long end = System.currentTimeMillis() + 10000; !beats.containsKey("B"); Thread.sleep(100))
                assertTrue("A never heard B", System.currentTimeMillis() < end);

            // The unit goes only into A's processes directory, and B's store must pick it up
            // within 30 seconds.
            ClusterExample.copy(new File("stubs/echo"), new File(a.getAppRoot(), "processes/Echo"));
            for (long end = System.currentTimeMillis() + 30000; b.getProcessStore().getProcesses().isEmpty(); Thread.sleep(200))
                assertTrue("B never got the unit", System.currentTimeMillis() < end);
            QName pid = b.getProcessStore().getProcesses().get(0);
            assertEquals(ProcessState.ACTIVE, b.getProcessStore().getProcessConfiguration(pid).getState());
            // Checks B's engine as well as its store, so the process is really running there.
            assertTrue(((BpelEngineImpl) field(b.getBpelServer(), BpelServerImpl.class, "_engine"))._activeProcesses.containsKey(pid));
        } finally {
            a.shutDown();
            b.shutDown();
        }
    }
}
