/*
 * Sends one generated datagram with UdpTestClient to a newly started local collect server and
 * checks that the first text the server queued is exactly that message.
 */
package com.ai.ipu.collect.server.client.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ai.ipu.collect.server.StandInServer;
import com.ai.ipu.collect.server.message.MessageGenerationManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class UdpTestClientTest {

    @Test
    @Timeout(10)
    void sendsDatagramAndReturnsAfterAck() throws Exception {
        StandInServer standIn = new StandInServer();
        String message = MessageGenerationManager.getMessage();
        new UdpTestClient("127.0.0.1", standIn.udpPort, message).test();
        assertEquals(message, standIn.server.received.poll());
    }
}
