package com.welvilio.compile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Holds one member reference as owner, name and descriptor, with static helpers for parsing such
 * references, reading the agent's config file and copying streams.
 */
public class MemberSignature {
  private final String owner;
  private final String name;
  private final String descriptor;

  public MemberSignature(String owner, String name, String descriptor)
  {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
  }

  // Splits "owner.name(descriptor)" into its parts; the descriptor may be absent.
  static MemberSignature parse(String member)
  {
    try
    {
      int paren = member.lastIndexOf('(');
      if (paren == -1) {
        paren = member.length();
      }
      String descriptor = member.substring(paren);

      // The split uses the last '.' before the '(' so dots in the owner stay there. "a.B.foo(I)V"
      // gives "a.B", "foo", "(I)V", and "a.B.bar" gives "a.B", "bar", "". With no '.',
      // substring(0, -1) throws, which is rethrown with the input.
      int dot = member.substring(0, paren).lastIndexOf('.');
      String owner = member.substring(0, dot);
      String name = member.substring(dot + 1, paren);
      return new MemberSignature(owner, name, descriptor);
    } catch (Exception e) {
      throw new RuntimeException("Error parsing " + member, e);
    }
  }

  public final String getOwner()
  {
    return this.owner;
  }

  public final String getName() {
    return this.name;
  }

  public final String getDescriptor() {
    return this.descriptor;
  }

  public static void loadConfig(String path)
  {
    // A null or empty path, or a missing file, returns quietly and leaves every flag unchanged.
    if ((path != null) && (path.length() > 0)) {
      File file = new File(path);
      if (!file.exists()) {
        return;
      }
      System.out.println("Agent find " + path);

      BufferedInputStream stream = null;
      try {
        stream = new BufferedInputStream(new FileInputStream(file));

        Properties properties = new Properties();
        properties.load(stream);

        // Only keys that are present change a flag. parseBoolean yields true only for "true" in
        // any case, so any other value turns the flag off.
        if (properties.containsKey("interact")) {
          ClassWriteDispatcher.enableDefaultTransform = Boolean.parseBoolean(properties.getProperty("interact"));
        }

        if (properties.containsKey("crash")) {
          ClassWriteDispatcher.enableListenerInstrumentation = Boolean.parseBoolean(properties.getProperty("crash"));
        }

        if (properties.containsKey("webview"))
        {
          ClassWriteDispatcher.enableWebViewClientHook = Boolean.parseBoolean(properties.getProperty("webview"));
        }

        // The finally block still closes the stream after this return. Read errors are printed,
        // not thrown.
        return;
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (stream != null)
          try
          {
            stream.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
      }
    }
  }

  public static int copyStream(InputStream in, OutputStream out, int paramInt, boolean paramBoolean) throws IOException {

      byte[] buffer = new byte[8192];
      int total = 0;
      int count = 0;
      // Copies in 8192-byte chunks until end of stream and returns the total byte count. Neither
      // stream is closed here.
      while (-1 != (count = in.read(buffer))) {
        out.write(buffer, 0, count);
        total += count;
      }
      return total;

  }
}
