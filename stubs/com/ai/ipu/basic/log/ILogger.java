package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's logger interface, which no registry serves: only the members that this
 * project calls. IpuLoggerFactory hands them on to SLF4J.
 */
public interface ILogger {

    void debug(String message);

    void info(String message);

    void error(String message, Throwable throwable);
}
