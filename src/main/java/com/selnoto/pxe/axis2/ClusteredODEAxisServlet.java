/*
 * Servlet hook that chooses which ODE server the Axis2 servlet builds: a plain ODEServer unless
 * the license check reports the enterprise option, in which case it returns the clustering-capable
 * server.
 */
package com.selnoto.pxe.axis2;

import com.selnoto.bpms.license.SelnotoSigner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ode.axis2.ODEServer;
import org.apache.ode.axis2.hooks.ODEAxisServlet;

public class ClusteredODEAxisServlet extends ODEAxisServlet {

    private static final long serialVersionUID = 1L;

    private static final Log __log = LogFactory.getLog(ClusteredODEAxisServlet.class);

    protected ODEServer createODEServer() {
        __log.debug("Enterprise Option: " + SelnotoSigner.hasOption("enterprise"));
        if (!SelnotoSigner.hasOption("enterprise"))
            return new ODEServer();
        return new ClusteredODEServer();
    }

}
