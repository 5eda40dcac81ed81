package com.selnoto.pxe.axis2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.ode.bpel.iapi.ProcessStoreEvent;
import org.apache.ode.store.ProcessStoreImpl;

/**
 * Does the host's part, which ODE's web application in a servlet container plays in production: asks the servlet
 * for its server, then starts two clustered nodes on one database with ODE's own init, drops a deployment unit into
 * node A's deploy directory and shows it on node B. Run from the project's root after the build.
 */
public class ClusterExample {

    public static void main(String[] args) throws Exception {
        System.out.println("Servlet's ODE server: " + new ClusteredODEAxisServlet().createODEServer().getClass().getName()
                + " (the licence grants no enterprise option)");
        File root = new File("target/example").getAbsoluteFile();
        delete(root);
        File db = new File(root, "db");
        copy(new File("target/ode-db/derby-jpadb"), db);
        ClusteredODEServer a = startNode(new File(root, "nodeA"), "nodeA", db, "");
        ClusteredODEServer b = startNode(new File(root, "nodeB"), "nodeB", db, "");
        try {
            // Registered after ODE's own listener: it hears of the unit once B's engine has taken it.
            BlockingQueue<ProcessStoreEvent> activated = new LinkedBlockingQueue<ProcessStoreEvent>();
            b.getProcessStore().registerListener(e -> { if (e.type == ProcessStoreEvent.Type.ACTVIATED) activated.add(e); });
            copy(new File("stubs/echo"), new File(root, "nodeA/processes/Echo"));
            if (activated.poll(60, TimeUnit.SECONDS) == null)
                throw new IllegalStateException("node B did not get the unit");
            for (String id : new String[] { "nodeA", "nodeB" }) {
                ProcessStoreImpl store = (id.equals("nodeA") ? a : b).getProcessStore();
                System.out.println("Node " + id + ", store " + store.toString().substring(store.toString().indexOf('\n') + 1));
                for (QName pid : store.getProcesses())
                    System.out.println("\tprocess " + pid + ": " + store.getProcessConfiguration(pid).getState());
            }
        } finally {
            a.shutDown();
            b.shutDown();
        }
        System.exit(0);
    }

    /** Lays out an app root (serverId null: no cluster-config.xml) and starts a node on it with ODE's init. */
    static ClusteredODEServer startNode(File appRoot, String serverId, File db, String props) throws Exception {
        new File(appRoot, "conf").mkdirs();
        write(new File(appRoot, "conf/ode-axis2.properties"), "ode-axis2.clustering.enable=true\n"
                + "ode-axis2.db.mode=INTERNAL\node-axis2.db.int.jdbcurl=jdbc:derby:" + db.getAbsolutePath() + "\n"
                + "ode-axis2.db.int.driver=org.apache.derby.jdbc.EmbeddedDriver\node-axis2.db.int.username=sa\n"
                + "ode-axis2.db.int.password=\node-axis2.jca.port=0\nhibernate.hbm2ddl.auto=update\n" + props);
        Files.copy(new File("stubs/deploy.wsdl").toPath(), new File(appRoot, "deploy.wsdl").toPath());
        if (serverId != null)
            write(new File(appRoot, "cluster-config.xml"), "<cluster><property name=\"serverId\" value=\"" + serverId + "\"/></cluster>");
        System.setProperty("SELNOTO_CONF", appRoot.getPath());
        ClusteredODEServer server = new ClusteredODEServer();
        server.init(appRoot.getPath(), ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null).getAxisConfiguration());
        return server;
    }

    static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator)
                Files.copy(p, to.toPath().resolve(from.toPath().relativize(p).toString()));
        }
    }

    static void delete(File dir) throws IOException {
        if (dir.exists())
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }
}
