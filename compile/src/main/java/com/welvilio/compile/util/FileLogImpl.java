/*
 * Writes timestamped, level-tagged log lines to a file that is opened when the logger is
 * constructed. Each line is flushed as soon as it is written, so the file stays current while the
 * build runs. Debug lines appear only when the options map holds a non-null "debug" value.
 */
package com.welvilio.compile.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FileLogImpl implements Logger {

    private final PrintWriter writer;
    private final Map<String, String> agentOptions;

    public FileLogImpl(String logFileName) {
        // With this constructor the options map is empty, so debug messages are always dropped.
        agentOptions = new HashMap<String, String>();
        try {
            writer = new PrintWriter(new FileOutputStream(logFileName));
        } catch (FileNotFoundException e) {
            // A missing or unopenable path is rethrown unchecked, so construction fails instead of
            // yielding a logger with no writer.
            throw new RuntimeException(e);
        }
    }

    public FileLogImpl(Map<String, String> agentOptions, String logFileName) {
        this.agentOptions = agentOptions;
        try {
            writer = new PrintWriter(new FileOutputStream(logFileName));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces lines such as "[info] <timestamp> message", and flushes each one right after it is
     * written.
     */
    private void writeln(String level, String message) {
        writer.write("[" + level + "] " + message + "\n");
        writer.flush();
    }

    public void info(String message) {
        writeln("info", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + message);
    }

    public void debug(String message) {
        // Only the key's presence matters: any non-null value, even "false", turns debug output
        // on.
        if (agentOptions.get("debug") != null) {
            writeln("debug", (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + message));
        }
    }

    public void warning(String message) {
        writeln("warn", (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + message));
    }

    public void warning(String message, Throwable cause) {
        writeln("warn", (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + message));
        // The stack trace follows the message line in the same file; it bypasses writeln, so it
        // needs its own flush.
        cause.printStackTrace(writer);
        writer.flush();
    }

    public void error(String message) {
        writeln("error", (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + message));
    }

    public void error(String message, Throwable cause) {
        writeln("error", (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + message));
        cause.printStackTrace(writer);
        writer.flush();
    }
}
