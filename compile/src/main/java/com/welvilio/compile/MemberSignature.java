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

  public MemberSignature(String paramString1, String paramString2, String paramString3)
  {
    this.owner = paramString1;
    this.name = paramString2;
    this.descriptor = paramString3;
  }

  // Splits "owner.name(descriptor)" into its parts; the descriptor may be absent.
  static MemberSignature parse(String paramString)
  {
    try
    {
      int i;
      if ((i = paramString.lastIndexOf(40)) == -1) {
        i = paramString.length();
      }
      String str2 = "";
      str2 = paramString.substring(i);
      String str1 = "";

      // The split uses the last '.' before the '(' so dots in the owner stay there. "a.B.foo(I)V"
      // gives "a.B", "foo", "(I)V", and "a.B.bar" gives "a.B", "bar", "". With no '.',
      // substring(0, -1) throws, which is rethrown with the input.
      int k = (str1 = paramString.substring(0, i)).lastIndexOf(46);
      String str3 = paramString.substring(0, k);
      String str4 = paramString.substring(k + 1, i);
      return new MemberSignature(str3, str4, str2);
    } catch (Exception localException) {
      throw new RuntimeException("Error parsing " + paramString, localException);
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

  public static void loadConfig(String paramString)
  {
    // A null or empty path, or a missing file, returns quietly and leaves every flag unchanged.
    if ((paramString != null) && (paramString.length() > 0)) {
      File localFile = new File(paramString);
      if (!localFile.exists()) {
        return;
      }
      System.out.println("Agent find " + paramString);

      BufferedInputStream localBufferedInputStream = null;
      try {
        localBufferedInputStream = new BufferedInputStream(new FileInputStream(localFile));

        Properties localProperties = new Properties();
        localProperties.load(localBufferedInputStream);

        // Only keys that are present change a flag. parseBoolean yields true only for "true" in
        // any case, so any other value turns the flag off.
        if (localProperties.containsKey("interact")) {
          ClassWriteDispatcher.enableDefaultTransform = Boolean.parseBoolean(localProperties.getProperty("interact"));
        }

        if (localProperties.containsKey("crash")) {
          ClassWriteDispatcher.enableListenerInstrumentation = Boolean.parseBoolean(localProperties.getProperty("crash"));
        }

        if (localProperties.containsKey("webview"))
        {
          ClassWriteDispatcher.enableWebViewClientHook = Boolean.parseBoolean(localProperties.getProperty("webview"));
        }

        // The finally block still closes the stream after this return. Read errors are printed,
        // not thrown.
        return;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localFileNotFoundException.printStackTrace();
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
      } finally {
        if (localBufferedInputStream != null)
          try
          {
            localBufferedInputStream.close();
          }
          catch (IOException localIOException2) {
            localIOException2.printStackTrace();
          }
      }
    }
  }

  public static int copyStream(InputStream paramInputStream, OutputStream paramOutputStream, int paramInt, boolean paramBoolean) throws IOException {

      byte[] arrayOfByte = new byte[8192];
      int i = 0;
      int j = 0;
      // Copies in 8192-byte chunks until end of stream and returns the total byte count. Neither
      // stream is closed here.
      while (-1 != (j = paramInputStream.read(arrayOfByte))) {
        paramOutputStream.write(arrayOfByte, 0, j);
        i += j;
      }
      return i;

  }
}
