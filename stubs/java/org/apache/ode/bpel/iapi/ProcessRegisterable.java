package org.apache.ode.bpel.iapi;

import java.io.File;
import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * Stand-in for an interface of an ODE build that no registry serves: a process store that registers and unregisters
 * deployment units already in its database.
 */
public interface ProcessRegisterable {

    Collection<QName> registerDeploymentUnit(File deploymentUnitDirectory, String duName);

    Collection<QName> unregisterDeploymentUnit(File deploymentUnitDirectory, String duName);

}
