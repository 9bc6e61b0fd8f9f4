/*
 * Encodes and decodes message text as base64 over UTF-8 when base64Flag is set, and passes it
 * through unchanged otherwise; it also reads the topic field from a message's JSON after decoding
 * it.
 */
package com.ai.ipu.collect.server.util;

import com.ai.ipu.collect.server.config.CommonConfig;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 消息的编码、解码工具
 */
public class MessageUtil {

    private static final String TOPIC_KEY = "topic";

    private MessageUtil() {
    }

    /**
     * 配置使用base64时编码消息，否则原样返回
     */
    public static String getEncodeContent(String content) {
        if (CommonConfig.hasBase64Flag()) {
            return Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
        }
        return content;
    }

    /**
     * 配置使用base64时解码消息，否则原样返回
     */
    public static String getDecodeContent(String content) {
        if (CommonConfig.hasBase64Flag()) {
            return new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
        }
        return content;
    }

    /**
     * 从编码后的消息中获取topic
     */
    public static String getMessageKeyWord(String message) {
        // The message is decoded first, so the flag must match how the message was encoded; JSON
        // without a topic field gives null.
        return JSONObject.parseObject(getDecodeContent(message)).getString(TOPIC_KEY);
    }
}
