package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.compile.util.SystemErrLog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Starts the agent and holds the state its hooks share: the project being built, the activities
 * its manifests declare, and the paths already rewritten.
 */
public final class MyPremain {

    /**
     * The system property under which premain stores the HookDispatchHandler. Injected code runs
     * in any class loader, the boot loader included, so it reaches the handler through
     * System.getProperties() and java.lang.reflect.InvocationHandler alone.
     */
    static final String HANDLER_KEY = "com.welvilio.compile.HookDispatchHandler";

    /**
     * Jars and class directories rewritten since the last aapt run, with forward slashes.
     */
    static final ArrayList<String> hookedPaths = new ArrayList<String>();
    /**
     * Internal names of the manifest activities read for the current project and its libraries.
     */
    static final ArrayList<String> projectClasses = new ArrayList<String>();
    /**
     * Internal names of every manifest activity read so far; ClassWriteDispatcher traces these.
     */
    static final ArrayList<String> targetClasses = new ArrayList<String>();

    static String projectFilter;
    static String resourceProjectPath;
    static String projectPath;
    static String previousProjectPath;

    private static Logger log;
    private static boolean antAssemble = false;

    static {
        MemberSignature.loadConfig(besideJar("SDKConfig.properties"));
        String path = getProjectPath();
        collectProjectClasses(path != null ? path : System.getProperty("user.dir"), getLog());
    }

    private MyPremain() {
    }

    /**
     * args holds key=value options separated by ';', e.g. "debug=true;projectFilter=/work/app".
     */
    public static void premain(String args, Instrumentation inst) {
        Map<String, String> options = new HashMap<String, String>();
        if (args != null) {
            for (String pair : args.split(";")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    options.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
                }
            }
        }
        log = new SystemErrLog(options);
        projectFilter = options.get("projectFilter");
        if (projectFilter != null) {
            // an aapt run replaces it with the project whose resources it crunches
            resourceProjectPath = projectFilter.replace("\\", "/");
        }
        System.getProperties().put(HANDLER_KEY, new HookDispatchHandler(log));
        inst.addTransformer(new AgentClassTransformer(log));
        log.info("BRSDK agent v" + getVersion() + " started");
    }

    /**
     * The key an adapter passes to the dispatcher and HandlerMap registers its handler under.
     */
    static String getClassInvokerPath(String className, String methodName) {
        return className + "." + methodName;
    }

    static void setAntAssemble(boolean antAssemble) {
        MyPremain.antAssemble = antAssemble;
    }

    public static boolean isAntAssemble() {
        return antAssemble;
    }

    public static String getProjectPath() {
        return System.getProperty("Welvilio_ProjectPath");
    }

    public static Logger getLog() {
        if (log == null) {
            return new SystemErrLog(new HashMap<String, String>());
        }
        return log;
    }

    /**
     * The Welvilio-Class-Rewriter-Version of the jar this class runs from, or "" when it runs
     * from a classes directory.
     */
    public static String getVersion() {
        String version = null;
        try {
            JarFile jar = new JarFile(besideJar(null));
            try {
                version = jar.getManifest().getMainAttributes().getValue(ClassRemapper.BONEE_CLASS_REWRITER_VERSION);
            } finally {
                jar.close();
            }
        } catch (Exception e) {
            // not a jar, or no manifest
        }
        return version != null ? version : "";
    }

    /**
     * Reads the activities of path/AndroidManifest.xml (Ant layout) or
     * path/src/main/AndroidManifest.xml (Gradle layout) into targetClasses and projectClasses.
     * ".Main" and "Main" resolve against the manifest package.
     */
    static void collectProjectClasses(String path, Logger logger) {
        File manifest = new File(path, "AndroidManifest.xml");
        if (!manifest.isFile()) {
            manifest = new File(path, "src/main/AndroidManifest.xml");
        }
        if (!manifest.isFile()) {
            logger.debug("BRSDK no manifest under " + path);
            return;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement();
            String packageName = root.getAttribute("package");
            NodeList activities = root.getElementsByTagName("activity");
            for (int i = 0; i < activities.getLength(); i++) {
                String name = ((Element) activities.item(i)).getAttribute("android:name");
                if (name.startsWith(".")) {
                    name = packageName + name;
                } else if (!name.contains(".")) {
                    name = packageName + "." + name;
                }
                name = name.replace('.', '/');
                if (!targetClasses.contains(name)) {
                    targetClasses.add(name);
                }
                if (!projectClasses.contains(name)) {
                    projectClasses.add(name);
                }
            }
        } catch (Exception e) {
            logger.error("BRSDK manifest " + manifest.getAbsolutePath(), e);
        }
    }

    /**
     * Adds the activities of the Welvilio_ProjectLibraryPath manifests (';'-separated) and
     * records path as the project they were read for.
     */
    static void collectLibraryClasses(String path, Logger logger) {
        String libraries = System.getProperty("Welvilio_ProjectLibraryPath");
        if (libraries != null) {
            for (String library : libraries.split(";")) {
                if (library.trim().length() > 0) {
                    collectProjectClasses(library.trim(), logger);
                }
            }
        }
        previousProjectPath = path;
    }

    public static String getProjectJarsPathFromDxCommandLine(String commandLine) {
        return firstDxInput(commandLine, true);
    }

    public static String getProjectMultiDexPathFromDxCommandLine(String commandLine) {
        return firstDxInput(commandLine, true);
    }

    public static String getProjectClassesPathFromDxCommandLine(String commandLine) {
        return firstDxInput(commandLine, false);
    }

    /**
     * The first dx input that does or does not end in ".jar". The inputs are the items of
     * "a, b, c" that follow the --output value, or an --output=... item.
     */
    private static String firstDxInput(String commandLine, boolean jar) {
        List<String> items = Arrays.asList(commandLine.split(", "));
        List<String> inputs = Collections.emptyList();
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i).trim();
            if (item.equals("--output")) {
                inputs = items.subList(Math.min(i + 2, items.size()), items.size());
                break;
            } else if (item.startsWith("--output=")) {
                inputs = items.subList(i + 1, items.size());
                break;
            }
        }
        for (String input : inputs) {
            if (input.trim().endsWith(".jar") == jar) {
                return input.trim();
            }
        }
        return null;
    }

    /**
     * The named file in the directory of the jar this class runs from, or the jar itself for a
     * null name; null when the location is unknown.
     */
    private static String besideJar(String fileName) {
        try {
            File jar = new File(MyPremain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return fileName == null ? jar.getPath() : new File(jar.getParentFile(), fileName).getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
