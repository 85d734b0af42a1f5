package com.welvilio.compile;

import com.welvilio.compile.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class ClassRemapper {

  /**
   * Constant for the MANIFEST resource path.
   */
  private static final String MANIFEST_MF_PATH = "META-INF/MANIFEST.MF"; //$NON-NLS-1$

  /**
   * Manifest attribute key name for the application version.
   */
  public static final String BONEE_CLASS_REWRITER_VERSION = "Welvilio-Class-Rewriter-Version"; //$NON-NLS-1$


  private final ClassContext context;

  private final MemberResolver resolver;

  private String appVersion;

  /**
   * @throws FileNotFoundException if no manifest on the class path carries the version attribute.
   */
  public ClassRemapper(Logger logger) throws ClassNotFoundException, IOException {

    this.resolver = new MemberResolver(logger);
    this.context = new ClassContext(resolver, logger);

    // Every MANIFEST.MF visible to this class loader is scanned in the loader's order, and the
    // first one carrying the version attribute wins.
    Enumeration<URL> manifests = getClass().getClassLoader().getResources(MANIFEST_MF_PATH);

    while (manifests.hasMoreElements()) {
      Properties manifest = new Properties();
      InputStream manifestStream = manifests.nextElement().openStream();
      try {
        // Properties parsing works here because ':' is a key separator in the properties format,
        // so "Name: value" manifest lines load as key-value pairs.
        manifest.load(manifestStream);

        this.appVersion = manifest.getProperty(BONEE_CLASS_REWRITER_VERSION);

        if (this.appVersion != null) {
          break;
        }
      } catch (IOException ioe) {
        // unreadable manifest, try the next one
      } finally {
        // Runs on break and on read failure too, so no stream is left open.
        manifestStream.close();
      }
    }

    if (this.appVersion == null) {
      throw new FileNotFoundException("Could not find MANIFEST.MF withBlue-Ware-App-Version"); //$NON-NLS-1$
    }
  }
}
