package com.ai.ipu.collect.server.message;

/**
 * Test Message生成接口
 */
public interface IMessageGeneration {

    /**
     * 生成消息
     *
     * @param topic 消息主题
     * @return 编码后的消息
     */
    String getMessage(String topic);
}
