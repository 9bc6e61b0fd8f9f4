/*
 * For both POST and GET, checks that the HTTP client delivers the generated message unchanged to a
 * newly started local collect server.
 */
package com.ai.ipu.collect.server.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ai.ipu.collect.server.StandInServer;
import com.ai.ipu.collect.server.message.MessageGenerationManager;

import io.netty.handler.codec.http.HttpMethod;

import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class HttpTestClientTest {

    @ParameterizedTest
    @ValueSource(strings = {"POST", "GET"})
    @Timeout(10)
    void sendsMessageAndReturnsAfterAck(String method) throws Exception {
        StandInServer standIn = new StandInServer();
        String message = MessageGenerationManager.getMessage();
        new HttpTestClient("127.0.0.1", standIn.httpPort, HttpMethod.valueOf(method), message).test();
        // poll() does not wait. The server queues the message before it writes its answer, so the
        // message is already there if test() returns after that answer.
        assertEquals(message, standIn.server.received.poll());
    }
}
