package com.welvilio.compile.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Writes "[level] yyyy/MM/dd HH:mm:ss message" lines to standard error. Debug lines appear only
 * when the options hold a non-null "debug" value.
 */
public class SystemErrLog implements Logger {

    private final Map<String, String> agentOptions;

    public SystemErrLog(Map<String, String> agentOptions) {
        this.agentOptions = agentOptions;
    }

    private void writeln(String level, String message) {
        System.err.println("[" + level + "] " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + message);
    }

    public void debug(String message) {
        if (agentOptions.get("debug") != null) {
            writeln("debug", message);
        }
    }

    public void info(String message) {
        writeln("info", message);
    }

    public void error(String message) {
        writeln("error", message);
    }

    public void error(String message, Throwable cause) {
        writeln("error", message);
        cause.printStackTrace();
    }
}
