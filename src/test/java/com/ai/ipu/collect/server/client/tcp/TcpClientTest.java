/*
 * Tests the TCP clients in two ways: end to end against a local collect server on new ports, and
 * handler by handler on Netty EmbeddedChannels with no network. The end-to-end tests read what the
 * server queued. The embedded tests check that handlers release the buffers they read and that
 * closing a long-connection channel completes within a second.
 */
package com.ai.ipu.collect.server.client.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.collect.server.StandInServer;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.MessageGenerationManager;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TcpClientTest {

    @Test
    @Timeout(10)
    void shortConnectionSendsMessageAndReturnsAfterAck() throws Exception {
        StandInServer standIn = new StandInServer();
        String message = MessageGenerationManager.getMessage();
        new TcpShortConnectClient("127.0.0.1", standIn.tcpShortPort, message).test();
        assertEquals(message, standIn.server.received.poll());
    }

    @Test
    @Timeout(20)
    void longConnectionSendsFiveMessagesAndHeartbeats() throws Exception {
        StandInServer standIn = new StandInServer();
        String message = MessageGenerationManager.getMessage();
        new TcpLongConnectClient("127.0.0.1", standIn.tcpLongPort, message).test();
        List<String> frames = new ArrayList<>();
        // Takes every frame, heartbeats included, until the message has been seen five times. Each
        // poll waits up to five seconds and a null fails at once, so a stalled client fails well
        // before the 20-second timeout.
        while (Collections.frequency(frames, message) < 5) {
            String frame = standIn.server.received.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            frames.add(frame);
        }
        // At least one heartbeat must be among the frames read so far; heartbeats sent after the
        // fifth message are not counted.
        assertTrue(frames.contains(CommonConfig.getTcpHeartBeat()));
    }

    @Test
    void handlersReleaseTheFramesTheyRead() {
        TcpLongConnectClient client = new TcpLongConnectClient("127.0.0.1", 0, "");
        ByteBuf heartbeat = Unpooled.copiedBuffer(CommonConfig.getTcpHeartBeat(), StandardCharsets.UTF_8);
        new EmbeddedChannel(new TcpLongConnectHandler(client)).writeInbound(heartbeat);
        ByteBuf ack = Unpooled.copiedBuffer(MessageUtil.getEncodeContent(CommonConfig.getAckMessage()),
                StandardCharsets.UTF_8);
        new EmbeddedChannel(new TcpShortConnectHandler("message")).writeInbound(ack);
        // A count of 0 means each buffer was released while it was being handled. A buffer passed
        // on into the channel's inbound queue would still have a count of 1.
        assertEquals(0, heartbeat.refCnt());
        assertEquals(0, ack.refCnt());
    }

    @Test
    void disconnectLeavesTheEventLoopFreeUntilTheReconnect() {
        TcpLongConnectClient client = new TcpLongConnectClient("127.0.0.1", 0, "");
        EmbeddedChannel channel = new EmbeddedChannel(new TcpLongConnectHandler(client));
        // Closing fires channelInactive on the handler. assertTimeout runs the close on the test
        // thread and fails if it takes longer than a second, but it still waits for the close to
        // finish.
        assertTimeout(Duration.ofSeconds(1), () -> channel.close());
    }
}
