package com.selnoto.pxe.ccomm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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

    public RegistrationMessage() {
    }

    public RegistrationMessage(byte[] rmsg) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(rmsg);
            ObjectInputStream oi = new ObjectInputStream(bis);
            String magic = oi.readUTF();
            if (magic == null)
                throw new IllegalArgumentException("no magic");
            if (!MAGIC.equals(magic))
                throw new IllegalArgumentException("wrong magic");
            groupId = oi.readUTF();
            nodeUUID = oi.readUTF();
            nodeRMI = (ClusterNode) oi.readObject();
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
        
        if ( groupId == null )
            throw new IllegalArgumentException("null groupId");
        if ( nodeUUID == null )
            throw new IllegalArgumentException("null nodeUUID");
        if ( nodeRMI == null )
            throw new IllegalArgumentException("null nodeRMI");
    }

    public byte[] getBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            
            ObjectOutputStream oos = new ObjectOutputStream(bos);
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
