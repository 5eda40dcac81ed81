package com.selnoto.pxe.ccomm;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.ode.bpel.iapi.ProcessStoreEvent;

/**
 * RMI interface implemented by the cluster nodes.
 */
public interface ClusterNode extends Remote {

    public void handleEvent(ProcessStoreEvent pse) throws RemoteException;
}
