/*
 * Checks how MessageGenerationManager picks a generator by topic. The default gives an encoded
 * JSON message on a configured topic. A class configured for a keyword serves both that keyword
 * and topics such as custom-a. A keyword whose class is unknown gives an empty message. A replaced
 * default serves topics that have no generator.
 */
package com.ai.ipu.collect.server.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class MessageGenerationManagerTest {

    /**
     * Configured for the keyword "custom" in the test topic-action.properties.
     */
    public static class FixedMessageGeneration implements IMessageGeneration {
        @Override
        public String getMessage(String topic) {
            return "fixed:" + topic;
        }
    }

    @Test
    void randomTopicGivesEncodedJsonMessage() {
        JSONObject message = JSONObject.parseObject(MessageUtil.getDecodeContent(MessageGenerationManager.getMessage()));
        assertTrue(Arrays.asList(CommonConfig.getTopics()).contains(message.getString("topic")));
        assertEquals("imeiTest", message.getString("imei"));
        // sendTime is parsed as epoch milliseconds that must not be later than now, so it has to
        // be a numeric string.
        assertTrue(Long.parseLong(message.getString("sendTime")) <= System.currentTimeMillis());
    }

    @Test
    void configuredGeneratorServesTopicsOfItsKeyword() {
        assertEquals("fixed:custom-a", MessageGenerationManager.getMessage("custom-a"));
        assertEquals("fixed:custom", MessageGenerationManager.getMessage("custom"));
    }

    @Test
    void unknownGeneratorClassGivesEmptyMessage() {
        assertEquals("", MessageGenerationManager.getMessage("missing-a"));
    }

    @Test
    void replacedDefaultServesTopicsWithoutGenerator() {
        MessageGenerationManager.setDefaultMessageGeneration(topic -> "default:" + topic);
        try {
            assertEquals("default:other-a", MessageGenerationManager.getMessage("other-a"));
        } finally {
            // Reset with null in finally, so the replacement does not leak into other tests
            // through the manager's static state even when the assertion fails.
            MessageGenerationManager.setDefaultMessageGeneration(null);
        }
    }
}
