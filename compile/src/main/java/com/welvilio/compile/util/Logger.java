package com.welvilio.compile.util;

/**
 * The build log every visitor and handler writes to.
 */
public interface Logger {

    void debug(String message);

    void info(String message);

    void error(String message);

    void error(String message, Throwable cause);
}
