package com.selnoto.bpms.common.node.health;

/**
 * Stand-in for the maker's node-health monitor, which cannot be had: the node is healthy unless the system
 * property <code>node.healthy</code> is <code>false</code>.
 */
public class NodeHealth {

    public static boolean isNodeHealthy() {
        return !"false".equals(System.getProperty("node.healthy"));
    }

}
