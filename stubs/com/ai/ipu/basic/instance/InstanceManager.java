package com.ai.ipu.basic.instance;

/**
 * Stand-in for the maker's instance manager, which no registry serves: makes a bean with the
 * class's no-argument constructor.
 */
public final class InstanceManager {

    private InstanceManager() {
    }

    public static Object createBean(Class<?> clazz) throws Exception {
        return clazz.getDeclaredConstructor().newInstance();
    }
}
