package com.selnoto.pxe.ccomm;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.ode.bpel.iapi.ProcessStoreEvent;
import org.junit.Test;

public class ClusterMessagingTest {

    static class Node implements ClusterNode, Serializable {
        public void handleEvent(ProcessStoreEvent pse) {
        }
    }

    @Test
    public void eachListenerGetsItsOwnCopyBetweenStartAndStop() throws Exception {
        UdpMulticaster m = new UdpMulticaster();
        m.setPort(7773);
        BlockingQueue<byte[]> first = new LinkedBlockingQueue<byte[]>(), second = new LinkedBlockingQueue<byte[]>();
        m.registerListener(first::add);
        m.registerListener(second::add);
        m.sendMessage("before start".getBytes());
        m.start();
        try {
            m.sendMessage("hello".getBytes());
            byte[] one = first.poll(5, TimeUnit.SECONDS), two = second.poll(5, TimeUnit.SECONDS);
            assertEquals("hello", new String(one));
            assertArrayEquals(one, two);
            assertNotSame(one, two);
        } finally {
            m.stop();
        }
        m.sendMessage("after stop".getBytes());
        UdpMulticaster other = new UdpMulticaster();
        other.setPort(7773);
        other.start();
        other.sendMessage("to nobody".getBytes());
        other.stop();
        assertNull(first.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void onlyCompleteMessagesWithTheMagicAreRead() throws Exception {
        RegistrationMessage msg = new RegistrationMessage();
        msg.nodeUUID = "node-1";
        msg.nodeRMI = new Node();
        RegistrationMessage read = new RegistrationMessage(msg.getBytes());
        assertEquals("default:node-1", read.groupId + ":" + read.nodeUUID);
        assertTrue(read.nodeRMI instanceof Node);

        byte[] wrongMagic = msg.getBytes();
        wrongMagic[8] = 'X'; // first letter of the magic
        byte[][] bad = { wrongMagic, "garbage".getBytes(), new RegistrationMessage().getBytes() };
        for (byte[] b : bad) {
            try {
                new RegistrationMessage(b);
                fail("read " + new String(b));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
