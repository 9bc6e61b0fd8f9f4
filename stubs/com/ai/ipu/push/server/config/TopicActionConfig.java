package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the push server's topic configuration, which no registry serves: the class name
 * configured for a topic keyword in topic-action.properties on the classpath.
 */
public final class TopicActionConfig {

    private static final String CONFIG_FILE = "topic-action.properties";
    private static final Properties ACTIONS = new Properties();

    static {
        try (InputStream in = TopicActionConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            ACTIONS.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TopicActionConfig() {
    }

    /**
     * @param topic 主题关键字
     * @return 配置的类名，未配置时为null
     */
    public static String getClass(String topic) {
        return ACTIONS.getProperty(topic);
    }
}
