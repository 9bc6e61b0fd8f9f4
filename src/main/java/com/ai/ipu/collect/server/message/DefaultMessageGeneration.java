/*
 * Builds the fallback test message: a JSON object with the topic, a fixed imei and the current
 * time in milliseconds, which is then passed through MessageUtil.getEncodeContent.
 */
package com.ai.ipu.collect.server.message;

import com.ai.ipu.collect.server.util.MessageUtil;
import com.alibaba.fastjson.JSONObject;

/**
 * 默认Test Message生成
 */
public class DefaultMessageGeneration implements IMessageGeneration {
    private static final String IMEI="imeiTest";

    private static String buildMessage(String topic){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("topic", topic);
        jsonObject.put("imei", IMEI);
        // Stored as a string rather than a number, for example "1700000000000".
        jsonObject.put("sendTime", System.currentTimeMillis() + "");
        return jsonObject.toString();
    }

    @Override
    public String getMessage(String topic) {
        return MessageUtil.getEncodeContent(buildMessage(topic));
    }
}
