package com.welvilio.compile.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes one line per message as "[level] yyyy/MM/dd HH:mm:ss message". Each line is flushed so
 * the file stays complete even if the build dies.
 */
public final class FileLogger
  implements Logger
{
  private final PrintWriter writer;
  private final Map properties;
  
  public FileLogger(String outputDestination)
  {
    // With no properties, debug output is always off for this constructor.
    properties = new HashMap();
    try {
      // FileOutputStream truncates an existing file. A missing directory or unwritable path
      // becomes an unchecked RuntimeException.
      writer = new PrintWriter(new FileOutputStream(outputDestination));
    }
    catch (FileNotFoundException fe)
    {
      throw new RuntimeException(fe);
    }
  }
  
  public FileLogger(Map properties, String outputDestination) {
    this.properties = properties;
    try {
      writer = new PrintWriter(new FileOutputStream(outputDestination));
    }
    catch (FileNotFoundException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  private void writeLine(String level, String message) {
    writer.write("[" + level + "] " + message + "\n");
    writer.flush();
  }
  
  @Override
  public final void info(String msg)
  {
    // A new SimpleDateFormat is made per call because that class is not thread-safe.
    writeLine("info", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + msg);
  }
  
  @Override
  public final void debug(String msg)
  {
    // Any non-null "debug" value enables debug lines, even "false".
    if (properties.get("debug") != null) {
      writeLine("debug", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + msg);
    }
  }
  
  @Override
  public final void error(String msg)
  {
    writeLine("error", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + msg);
  }
  
  @Override
  public final void error(String msg, Throwable t)
  {
    writeLine("error", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + msg);
    // This PrintWriter has no autoflush, so the stack trace needs its own flush.
    t.printStackTrace(writer);
    writer.flush();
  }
}
