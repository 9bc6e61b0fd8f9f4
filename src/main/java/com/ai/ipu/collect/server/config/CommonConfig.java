/*
 * Loads common-config.properties from the classpath once, when the class is first used, and serves
 * typed getters over it. Every getter reads the shared Properties again on each call, and parsing
 * happens at that point, so a bad value fails only when its getter is called.
 */
package com.ai.ipu.collect.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 测试客户端的公共配置，读取类路径下的common-config.properties
 */
public class CommonConfig {

    private static final String CONFIG_FILE = "common-config.properties";
    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = CommonConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            // A missing resource makes getResourceAsStream return null, and load then throws
            // NullPointerException, which is not caught here and fails class initialization.
            PROPERTIES.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private CommonConfig() {
    }

    /**
     * 模拟消息的主题，配置中以逗号分隔
     */
    public static String[] getTopics() {
        // A missing topics key throws NullPointerException. Entries are not trimmed: "a,b" gives
        // ["a", "b"], but "a, b" keeps the space in " b".
        return PROPERTIES.getProperty("topics").split(",");
    }

    /**
     * TCP长连接的心跳包
     */
    public static String getTcpHeartBeat() {
        return PROPERTIES.getProperty("tcp.heartBeat");
    }

    /**
     * TCP长连接的消息分隔符
     */
    public static String getTcpDelimiter() {
        return PROPERTIES.getProperty("tcp.delimiter");
    }

    /**
     * TCP长连接的消息最大长度
     */
    public static int getMaxFrameLength() {
        return Integer.parseInt(PROPERTIES.getProperty("tcp.maxFrameLength"));
    }

    /**
     * 服务端返回的ACK，为空时客户端不等待返回
     */
    public static String getAckMessage() {
        return PROPERTIES.getProperty("ackMessage", "");
    }

    /**
     * 消息是否使用base64编码
     */
    public static boolean hasBase64Flag() {
        return Boolean.parseBoolean(PROPERTIES.getProperty("base64Flag"));
    }
}
