/*
 * Connects to an MQTT broker with Paho, sends one generated message, and disconnects, logging
 * success or failure instead of throwing. The topic is derived from the message content by
 * MessageUtil.getMessageKeyWord. subscribeAndPublish subscribes to that topic before publishing,
 * while publish only publishes with QoS 1. Each mode builds a new client through connect() and
 * reaches close() in its finally block. The mqttClient field therefore only ever holds the client
 * of the current run.
 */
package com.ai.ipu.collect.server.client.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.message.MessageGenerationManager;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT客户端测试
 *
 */
class MqttTestClient {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MqttTestClient.class);
    /**
     * Seconds, passed to setConnectionTimeout.
     */
    private static final int CONNECTION_TIMEOUT = 10;
    /**
     * Seconds between keep-alive pings sent to the broker.
     */
    private static final int KEEP_ALIVE_INTERVAL = 20;
    /**
     * Numeric QoS levels taken from Netty's enum: 1 here and 2 on the next line.
     */
    private static final int QOS_AT_LEAST_ONCE = MqttQoS.AT_LEAST_ONCE.value();
    private static final int QOS_EXACTLY_ONCE = MqttQoS.EXACTLY_ONCE.value();
    private final String broker;
    private final String clientId;
    private final String userName;
    private final String password;
    private final String message;
    /**
     * Assigned by connect() on each run and read by close(). It is null until the first connect.
     */
    private MqttClient mqttClient;

    MqttTestClient(String broker, String clientId, String userName, String password, String message) {
        this.broker = broker;
        this.clientId = clientId;
        this.userName = userName;
        this.password = password;
        this.message = message;
    }

    /**
     * MQTT订阅主题后推送消息
     */
    void subscribeAndPublish() {
        try {
            // The same topic is used for both the subscription and the publish.
            String topic = MessageUtil.getMessageKeyWord(message);
            String[] topics = new String[]{
                    topic
            };
            connect();
            // Subscribes with QoS 1 before publishing, so the broker can deliver the published
            // message back to this client's callback.
            mqttClient.subscribe(topics, new int[]{QOS_AT_LEAST_ONCE});
            LOGGER.debug("订阅完成，主题：" + Arrays.toString(topics) + "完成。");
            MqttMessage mqttMessage = new MqttMessage();
            mqttMessage.setPayload(message.getBytes(StandardCharsets.UTF_8));
            // The QoS is not set here, so the message carries MqttMessage's default. publish()
            // sets QoS 1 explicitly.
            mqttClient.publish(topics[0], mqttMessage);
            LOGGER.debug("推送完成，主题：" + Arrays.toString(topics) + "完成，消息：" + message + "。");
            // After this normal disconnect, close() sees the client is no longer connected and
            // only closes it.
            mqttClient.disconnect();
            LOGGER.info("测试成功。");
        } catch (Exception e) {
            LOGGER.error("订阅异常：" + e.getMessage(), e);
            LOGGER.info("测试失败。");
        } finally {
            close();
        }
    }

    /**
     * MQTT推送消息
     */
    void publish() {
        try {
            // 从消息中获取topic关键字
            String topic = MessageUtil.getMessageKeyWord(message);
            // 连接MQTT服务器
            connect();
            LOGGER.info("开始推送消息: " + message);
            MqttMessage mqttMessage = new MqttMessage(message.getBytes(StandardCharsets.UTF_8));
            mqttMessage.setQos(QOS_AT_LEAST_ONCE);
            mqttClient.publish(topic, mqttMessage);
            LOGGER.debug("推送成功");
            mqttClient.disconnect();
            LOGGER.debug("断开连接");
            LOGGER.info("测试成功。");
        } catch (Exception e) {
            LOGGER.error("推送异常：" + e.getMessage(), e);
            LOGGER.info("测试失败。");
        } finally {
            close();
        }
    }

    /**
     * 连接MQTT服务器
     *
     * @throws MqttException 异常
     */
    private void connect() throws MqttException {
        // A fresh client is created on every call. MemoryPersistence keeps in-flight QoS state in
        // memory only.
        mqttClient = new MqttClient(broker, clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session, the broker discards earlier subscriptions and queued messages for
        // this client id when it connects.
        options.setCleanSession(true);
        options.setUserName(userName);
        options.setPassword(password.toCharArray());
        options.setConnectionTimeout(CONNECTION_TIMEOUT);
        options.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
        mqttClient.setCallback(new MqttClientCallback());
        // mqtt的遗嘱功能，设置主题、消息、是否保留消息
        MqttTopic mqttTopic = mqttClient.getTopic("topic");
        options.setWill(mqttTopic, "close".getBytes(StandardCharsets.UTF_8), QOS_EXACTLY_ONCE, true);
        // 连接服务器
        mqttClient.connect(options);
        LOGGER.info("MQTT客户端接入成功");
    }

    /**
     * 断开仍在的连接并关闭客户端
     */
    private void close() {
        // Disconnects only if the client is still connected, for example when an exception hit
        // between connect and disconnect. Errors here are logged, not thrown.
        try {
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
            }
        } catch (MqttException e) {
            LOGGER.error("关闭异常：" + e.getMessage(), e);
        }
    }

    /**
     * 启动参数：publish|subscribe broker clientId userName [password]
     */
    public static void main(String[] args) {
        // Expected arguments: args[0] is the mode, args[1] the broker URI, args[2] the client id,
        // args[3] the user name, and args[4] an optional password. Fewer than four arguments
        // throws ArrayIndexOutOfBoundsException.
        MqttTestClient mqttTestClient = new MqttTestClient(args[1], args[2], args[3],
                args.length > 4 ? args[4] : null, MessageGenerationManager.getMessage());
        // Only the exact string "subscribe" selects subscribe mode. Any other value, including
        // "publish", publishes.
        if ("subscribe".equals(args[0])) {
            mqttTestClient.subscribeAndPublish();
        } else {
            mqttTestClient.publish();
        }
    }
}
