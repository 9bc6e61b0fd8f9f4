/*
 * Paho callback that logs a lost connection, each arriving message after decoding it according to
 * the base64 setting, and each completed delivery.
 */
package com.ai.ipu.collect.server.client.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.util.MessageUtil;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT客户端的回调
 *
 */
class MqttClientCallback implements MqttCallback {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MqttClientCallback.class);

    @Override
    public void connectionLost(Throwable cause) {
        LOGGER.error("连接断开：" + cause.getMessage(), cause);
    }

    /**
     * 收到订阅的消息，解码后输出
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The payload is read as UTF-8 and then passed through MessageUtil, so with base64Flag on,
        // a payload that is not valid base64 throws IllegalArgumentException out of this callback.
        String strContentDecode = MessageUtil.getDecodeContent(new String(message.getPayload(), StandardCharsets.UTF_8));
        LOGGER.debug("收到消息，主题：" + topic + "，消息：" + strContentDecode);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        LOGGER.debug("消息送达：" + token.isComplete());
    }
}
