/*
 * Carries one node's registration for the cluster's store-change notifications: its group, its
 * UUID and an RMI stub that other nodes can call. getBytes serializes a fixed magic string, then
 * the group, the UUID and the stub, in that order. The byte-array constructor reads them back in
 * the same order. While reading, class resolution is limited to the stub's classes, and every
 * decoding problem surfaces as IllegalArgumentException.
 */
package com.selnoto.pxe.ccomm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.util.Arrays;
import java.util.List;

/**
 * "Registration Message" for the "Process Store Change Notification" service.
 * We extend this to also send the RMI reference for the node (rather than doing
 * a "lookup" or something).
 */
public class RegistrationMessage {
    public static final String MAGIC = "PXECSTORTRM";
    public String groupId = "default";
    public String nodeUUID = "";
    public ClusterNode nodeRMI;

    /** The classes and interfaces of a ClusterNode's RMI stub: the only ones read from a packet. */
    static final List<String> STUB_CLASSES = Arrays.asList(Proxy.class.getName(), RemoteObjectInvocationHandler.class.getName(),
            RemoteObject.class.getName(), ClusterNode.class.getName(), Remote.class.getName());

    public RegistrationMessage() {
    }

    public RegistrationMessage(byte[] rmsg) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(rmsg);
            ObjectInputStream oi = new ObjectInputStream(bis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    allow(desc.getName());
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    for (String i : interfaces)
                        allow(i);
                    return super.resolveProxyClass(interfaces);
                }

                private void allow(String name) throws InvalidClassException {
                    if (!STUB_CLASSES.contains(name))
                        throw new InvalidClassException(name, "not part of a ClusterNode stub");
                }
            };
            // The read order must match the write order in getBytes. A different magic string
            // rejects the whole packet.
            String magic = oi.readUTF();
            if (magic == null)
                throw new IllegalArgumentException("no magic");
            if (!MAGIC.equals(magic))
                throw new IllegalArgumentException("wrong magic");
            groupId = oi.readUTF();
            nodeUUID = oi.readUTF();
            nodeRMI = (ClusterNode) oi.readObject();
        } catch (Exception ex) {
            // Everything is wrapped here, including the wrong-magic and rejected-class errors, so
            // callers only need to catch one exception type.
            throw new IllegalArgumentException(ex);
        }
        
        if ( groupId == null )
            throw new IllegalArgumentException("null groupId");
        if ( nodeUUID == null )
            throw new IllegalArgumentException("null nodeUUID");
        // A sender whose nodeRMI was null writes a null object, and this check rejects it.
        if ( nodeRMI == null )
            throw new IllegalArgumentException("null nodeRMI");
    }

    public byte[] getBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // groupId and nodeUUID must be non-null, because writeUTF cannot encode null.
            oos.writeUTF(MAGIC);
            oos.writeUTF(groupId);
            oos.writeUTF(nodeUUID);
            oos.writeObject(nodeRMI);
            oos.flush();
            oos.close();
            
            return bos.toByteArray();
        } catch (IOException ioex) {
            throw new RuntimeException(ioex);
        }
    }

    @Override
    public String toString() {
        return MAGIC + ":" + groupId + ":" + nodeUUID + "=" + nodeRMI;
    }

}
