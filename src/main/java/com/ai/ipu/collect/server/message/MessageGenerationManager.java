/*
 * Chooses and runs a message generator for a topic. The part of the topic before its first dash,
 * or the whole topic if it has no dash, is looked up in TopicActionConfig to get a class name.
 * That class is loaded by reflection, built through InstanceManager and cached per class name,
 * while a missing or empty name falls back to a default generator that setDefaultMessageGeneration
 * can replace. Any exception inside getMessage(String) is logged and turned into an empty string.
 */
package com.ai.ipu.collect.server.message;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.util.PushServerException;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模拟消息生成
 */
public class MessageGenerationManager {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MessageGenerationManager.class);

    private static final String SPLIT_DASH = "-";
    /**
     * 工具实例对象
     */
    private static final Map<String, IMessageGeneration> INSTANCES = new ConcurrentHashMap<>();

    /**
     * 默认消息生成
     */
    private static IMessageGeneration defaultMessageGeneration;

    private MessageGenerationManager() {
        // Throwing here means even a reflective constructor call cannot produce an instance.
        throw new PushServerException("MessageGenerationManager无法被实例化");
    }

    /**
     * 创建自定义消息生成
     */
    private static IMessageGeneration createMessageGeneration(String className) throws Exception {
        // Fast lookup without the lock; the repeated check inside the synchronized block ensures
        // that threads racing on the same class name create only one instance.
        IMessageGeneration messageGeneration = INSTANCES.get(className);
        if (messageGeneration == null) {
            // 加锁获取实例
            synchronized (INSTANCES) {
                if (INSTANCES.get(className) == null) {
                    // 加载业务类
                    Class<?> clazz = Class.forName(className);
                    // 创建业务bean对象
                    messageGeneration = (IMessageGeneration) InstanceManager.createBean(clazz);
                    INSTANCES.put(className, messageGeneration);
                }
            }
        }
        // Reads from the map, not the local variable, so a thread that lost the race still gets
        // the instance stored by the winner.
        return INSTANCES.get(className);
    }

    /**
     * 创建默认消息生成
     */
    private static IMessageGeneration getDefaultMessageGeneration() {
        if (defaultMessageGeneration == null) {
            defaultMessageGeneration = new DefaultMessageGeneration();
        }
        return defaultMessageGeneration;
    }

    public static void setDefaultMessageGeneration(IMessageGeneration defaultMessageGeneration) {
        MessageGenerationManager.defaultMessageGeneration = defaultMessageGeneration;
    }

    /**
     * 获取随机主题的消息加密后的字符串信息
     */
    public static String getMessage() {
        // The index falls in [0, length); an empty topics array makes nextInt(0) throw
        // IllegalArgumentException, which this method does not catch.
        String topic = CommonConfig.getTopics()[new Random().nextInt(CommonConfig.getTopics().length)];
        return getMessage(topic);
    }


    /**
     * 获取消息加密后的字符串信息
     *
     * @param topic 消息主题
     */
    public static String getMessage(String topic) {
        try {
            String className;
            // 根据topic业务主体区分处理
            if (topic != null && topic.contains(SPLIT_DASH)) {
                className = TopicActionConfig.getClass(topic.substring(0, topic.indexOf(SPLIT_DASH)));
            } else {
                className = TopicActionConfig.getClass(topic);
            }
            // 找不到自定义消息生成，则选用默认消息生成
            if (className == null || "".equals(className)) {
                return getDefaultMessageGeneration().getMessage(topic);
            } else {
                IMessageGeneration messageGeneration = createMessageGeneration(className);
                if (messageGeneration != null) {
                    return messageGeneration.getMessage(topic);
                } else {
                    return "";
                }
            }

        } catch (Exception e) {
            LOGGER.error("Test Message生成异常", e);
            return "";
        }
    }
}
