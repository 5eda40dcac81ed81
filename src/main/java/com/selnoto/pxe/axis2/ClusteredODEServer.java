/*
 * ODE server that, when clustering is enabled in its configuration, replaces the process store
 * with a clustered store and the scheduler with a JDBC-backed simple scheduler, and gives both the
 * same node ID. The constructor reads that ID from a cluster config file in the directory named by
 * a system property. If the file or entry is absent, it keeps a random GUID. When another node's
 * registration reaches the clustered store, the node's heartbeat is also refreshed in the
 * scheduler, once the scheduler exists. With clustering off, both factory methods return the base
 * server's objects.
 */
package com.selnoto.pxe.axis2;

import com.selnoto.pxe.ccomm.RegistrationMessage;
import com.selnoto.pxe.cstore.ClusteredProcessStoreImpl;

import java.io.File;
import java.util.StringTokenizer;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ode.axis2.ODEServer;
import org.apache.ode.bpel.iapi.EndpointReferenceContext;
import org.apache.ode.bpel.iapi.Scheduler;
import org.apache.ode.scheduler.simple.JdbcDelegate;
import org.apache.ode.scheduler.simple.SimpleScheduler;
import org.apache.ode.store.ProcessStoreImpl;
import org.apache.ode.utils.GUID;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ODE server configured for clustering.
 */
public class ClusteredODEServer extends ODEServer {
    public ClusteredODEServer() {
        String SELNOTO_CONF = System.getProperty("SELNOTO_CONF");
        String clusterConfig = SELNOTO_CONF + File.separator + "cluster-config.xml";
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Any failure here, such as a missing property, a missing file or a parse error, ends
            // in the catch below. The ID then stays the GUID from the field initializer, which
            // runs before this constructor body.
            Document dom = db.parse(clusterConfig);
            NodeList nodes = dom.getElementsByTagName("property");
            if (nodes != null && nodes.getLength() > 0) {
    			for ( int i = 0 ; i < nodes.getLength() ; i++ ) {
    				Element element = (Element)nodes.item(i);
    				// If several serverId properties exist, the last one wins. One without a value
    				// attribute sets an empty ID, because getAttribute returns an empty string.
    				if (element.getAttribute("name").equals("serverId")) {
    					_nodeId = element.getAttribute("value");
    				}
    			}
            }
		} catch (Exception e) {
            __log.warn("Not able to process node ID. Default node ID is " + _nodeId);
            __log.debug(e);
		}

    }

    private static final Log __log = LogFactory.getLog(ClusteredODEServer.class);

    private String _nodeId = new GUID().toString();

    private ClusteredProcessStoreImpl _cps;

    private SimpleScheduler _scheduler;

    @Override
    protected ProcessStoreImpl createProcessStore(EndpointReferenceContext eprContext, DataSource ds) {
        if (!isClustered())
            return super.createProcessStore(eprContext, ds);
            
        __log.info("Enabling clustered process store.");
        _cps = new ClusteredProcessStoreImpl(eprContext, ds, _odeConfig) {

            @Override
            protected void handleRegistration(RegistrationMessage rmsg) {
                super.handleRegistration(rmsg);
                // This stays null until createScheduler has run, so registrations that arrive
                // earlier only update the store.
                if ( _scheduler != null )
                    _scheduler.updateHeartBeat(rmsg.nodeUUID);
            }

        };
        _cps.setNodeId(_nodeId);
        
        // Allowing user to specify external deployment directories.
        String ddirs = _odeConfig.getProperties().getProperty("pxe.clustered.deployDirs", "");
        // Empty tokens are skipped, so "a,,b" adds two directories and the default empty string
        // adds none. Tokens are not trimmed.
        StringTokenizer stok = new StringTokenizer(ddirs, ",", false);
        while (stok.hasMoreTokens()) {
            File ddir = new File(stok.nextToken());
            _cps.addExternalDeployDir(ddir);
            __log.info("Using external deploy directory " + ddir);
        }
        
        try {
            _cps.start();
        } catch (Exception ex) {
            // Start failures are rethrown unchecked, because the overridden method cannot declare
            // them.
            throw new RuntimeException(ex);
        }
        return _cps;
    }

    @Override
    public void shutDown() {
        // Errors from the base shutdown are swallowed so the clustered store still gets shut down.
        try {
            super.shutDown();
        } catch (Exception ex) {
            // ignore
        }
        try {
            if (isClustered())
                _cps.shutdown();
        } catch (Exception ex) {
            // ignore.
        }
    }

    @Override
    protected Scheduler createScheduler() {
        if (!isClustered())
            return super.createScheduler();

        __log.info("Enabling clustered process scheduler.");
        // The scheduler uses the same node ID as the store, so jobs and heartbeats refer to one
        // node. The data source, executor and transaction manager come from the inherited server
        // state.
        _scheduler = new SimpleScheduler(_nodeId, new JdbcDelegate(_db.getDataSource()), _odeConfig.getProperties());
        _scheduler.setExecutorService(_executorService);
        _scheduler.setTransactionManager(_txMgr);
        return _scheduler;
    }

    protected boolean isClustered() {
        // Only the exact, case-sensitive value "true" enables clustering. A missing property means
        // the server is not clustered.
        String prop = _odeConfig.getProperties().getProperty("ode-axis2.clustering.enable");
        return "true".equals(prop);
    }

}
