/*
 * The Moquette broker is shared by all tests and runs from startBroker to stopBroker. The
 * subscriber and its arrival queue are new for each test, because JUnit creates a new instance per
 * test method. The subscriber listens on the topic taken from the message itself, so a publish
 * made during a test lands only in that test's queue.
 */
package com.ai.ipu.collect.server.client.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ai.ipu.collect.server.StandInServer;
import com.ai.ipu.collect.server.message.MessageGenerationManager;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.moquette.broker.Server;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs MqttTestClient against an embedded Moquette broker on 127.0.0.1, with a subscriber of its own.
 */
class MqttTestClientTest {

    private static final Server BROKER = new Server();
    /**
     * Built from the chosen port in startBroker; the subscriber and every client under test use it
     * as the server URI.
     */
    private static String broker;

    private final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
    /**
     * One generated message per test instance; its topic sets the subscription, so the publisher
     * must send on that same topic for the message to arrive.
     */
    private final String message = MessageGenerationManager.getMessage();
    private MqttClient subscriber;

    @BeforeAll
    static void startBroker() throws Exception {
        int port = StandInServer.freePort();
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        BROKER.startServer(config);
        broker = "tcp://127.0.0.1:" + port;
    }

    @AfterAll
    static void stopBroker() {
        BROKER.stopServer();
    }

    @BeforeEach
    void subscribe() throws Exception {
        // The client id "subscriber" differs from the publisher's "publisher"; under MQTT, a
        // second connection with the same id makes the broker drop the first one.
        subscriber = new MqttClient(broker, "subscriber", new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe(MessageUtil.getMessageKeyWord(message),
                (topic, mqttMessage) -> arrived.add(new String(mqttMessage.getPayload(), StandardCharsets.UTF_8)));
    }

    @AfterEach
    void disconnect() throws Exception {
        subscriber.disconnect();
        subscriber.close();
    }

    @Test
    void publishReachesSubscriber() throws Exception {
        new MqttTestClient(broker, "publisher", "user", "password", message).publish();
        // Waits up to five seconds; on timeout poll gives null, which fails the comparison.
        assertEquals(message, arrived.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void subscribeAndPublishReachesSubscriber() throws Exception {
        new MqttTestClient(broker, "publisher", "user", "password", message).subscribeAndPublish();
        assertEquals(message, arrived.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void missingPasswordPublishesNothing() throws Exception {
        new MqttTestClient(broker, "publisher", "user", null, message).publish();
        // With a null password the queue must stay empty for a full second. The test passes
        // however the client declines to publish, as long as publish() returns without throwing.
        assertNull(arrived.poll(1, TimeUnit.SECONDS));
    }
}
