/*
 * Decides, class by class, which bytecode rewrites to apply during compilation, and returns the
 * rewritten class bytes, or null from the write path when it leaves a class alone. Both entry
 * methods first read only the class header into the shared ClassContext, then read the class's
 * name, superclass and interfaces from it. They also check the white list, read from a properties
 * file or a system property. Based on those, each builds a chain of ASM visitors ending in the
 * ClassWriter and feeds the class through it again. write returns early for each skip case, while
 * write2 records a flag and always runs a final pass.
 */
package com.welvilio.compile;

import com.welvilio.compile.instrument.ClassInfoVisitor;
import com.welvilio.compile.instrument.ClassRewriterAnnotationVisitor;
import com.welvilio.compile.instrument.EventClassAdapter;
import com.welvilio.compile.instrument.InstrumentedClassVisitor;
import com.welvilio.compile.instrument.InstrumentedTagVisitor;
import com.welvilio.compile.instrument.LifecycleClassVisitor;
import com.welvilio.compile.instrument.ListenerClassVisitor;
import com.welvilio.compile.instrument.WebViewClassAdapter;
import com.welvilio.compile.instrument.WebViewClientClassVisitor;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassReader;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.ClassWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

/**
 * class字节码分发类
 *
 */
public class ClassWriteDispatcher {
    /**
     * Obtained once from MemberResolver.getInstance and handed to the context; this file uses it
     * only for that.
     */
    private final MemberResolver ruleSet;
    /**
     * One context serves every class: each write call resets and refills it, so overlapping calls
     * on one instance would mix two classes' header data.
     */
    private final ClassContext context;

    /**
     * These switches are static and public, so changing one affects every dispatcher and every
     * later class; each is checked when a visitor chain is built, not at construction.
     */
    public static boolean enableListenerInstrumentation = true;
    public static boolean enableWebViewClientHook = true;
    public static boolean enableDefaultTransform = true;

    /**
     * Static, yet set by each constructor call, so the most recently constructed dispatcher's
     * logger is used everywhere, including isActivityBase; nothing is logged safely before the
     * first construction.
     */
    private static Logger logger;

    /**
     * Gains the superclass name of every class sent down an activity-base branch, with repeats,
     * and is never cleared.
     */
    private static ArrayList tracedSuperNames = new ArrayList();
    /**
     * Resolved once when the class is initialised; when null or empty, processing the Agent class
     * logs the JVM working directory instead.
     */
    private static final String projectPath = MyPremain.getProjectPath();

    /**
     * Compared by exact equality against a class's direct superclass only, using internal
     * slash-separated names.
     */
    private static ArrayList activityBaseClasses = new ArrayList(Arrays.asList(new String[]{"android/app/Activity", "android/app/Fragment", "android/accounts/AccountAuthenticatorActivity", "android/app/ActivityGroup", "android/app/TabActivity", "android/app/AliasActivity", "android/app/ExpandableListActivity", "android/app/ListActivity", "android/app/LauncherActivity", "android/preference/PreferenceActivity",
            "android/app/NativeActivity", "android/support/v4/app/FragmentActivity", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v4/app/ListFragment", "android/support/v7/app/ActionBarActivity", "android/support/v7/app/AppCompatActivity",
            "android/support/v7/app/AppCompatDialogFragment", "org/apache/cordova/CordovaActivity"}));
    /**
     * A class counts as a listener only if it directly declares one of these interfaces;
     * interfaces inherited from a superclass are not in the header the context reads.
     */
    private static ArrayList listenerInterfaces = new ArrayList(Arrays.asList(new String[]{"android/support/v4/view/ViewPager$OnPageChangeListener", "android/widget/AdapterView$OnItemClickListener", "android/widget/AdapterView$OnItemSelectedListener", "android/view/View$OnClickListener", "android/support/v7/widget/Toolbar$OnMenuItemClickListener",
            "android/widget/AdapterView$OnItemSelectedListener", "android/view/MenuItem$OnMenuItemClickListener"}));

    /**
     * Replaces the shared static logger and builds a fresh context around the shared resolver
     * instance.
     */
    public ClassWriteDispatcher(Logger log) {
        logger = log;
        ruleSet = MemberResolver.getInstance();
        context = new ClassContext(this.ruleSet, logger);
    }


    /**
     * Returns null if an IOException escapes write; the header pass skips code, debug info and
     * frames because only the class header is needed.
     */
    public byte[] visitClassBytes(byte[] classBytes) {
        try {
            ClassReader reader = new ClassReader(classBytes);
            // Passing the reader lets the writer copy unchanged methods without rebuilding them.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            // The first pass reads only the class header into the context.
            return this.write(reader, writer, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * The stream is read completely by the ClassReader constructor, so a read failure ends here
     * with null before any visiting.
     */
    public byte[] visitClassBytes(InputStream stream) {
        try {
            ClassReader reader = new ClassReader(stream);
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            // This path uses write2 with SKIP_CODE alone for the header pass.
            return this.write2(reader, writer, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the rewritten bytes, or null for the Agent-free skip cases: an excluded package
     * prefix or class name, a white-list match, a class already carrying the Instrumented
     * descriptor, or no applicable rewrite with the default transform off. The white list is
     * reloaded from disk or the system property on every call.
     */
    public byte[] write(ClassReader classReader, ClassWriter classWriter, int flags) throws IOException {
        ArrayList whiteList = this.readWhiteListFromConfig();
        boolean isListener = false;
        this.context.reset();
        // This header pass must run before getSuperClassName, getInterfaces and getName are read
        // below; they hold the previous class's values until it does.
        ClassVisitor visitor = new InstrumentedClassVisitor(this.context, logger);
        classReader.accept(visitor, flags);
        String superName = this.context.getSuperClassName();
        logger.debug("superName : " + superName);

        String[] interfaces = this.context.getInterfaces();
        String name = this.context.getName();
        logger.debug("className : " + name);
        // Compared by exact internal name, so inner classes of Agent fall through to the prefix
        // checks below, where the welvilio prefix excludes them.
        if ("com/welvilio/agent/android/Agent".equals(name)) {

            InstrumentedTagVisitor tagVisitor = new InstrumentedTagVisitor(classWriter, this.context, logger);
            // The Agent class only gets the annotation rewrite, never the lifecycle or listener
            // passes.
            classReader.accept(new ClassRewriterAnnotationVisitor(tagVisitor, this.context, logger), ClassReader.EXPAND_FRAMES);
            // Checked only here, so the working-directory log appears once per processing of the
            // Agent class.
            if(projectPath == null || projectPath.length() <=0 ){
                logger.info("BRRSP " + System.getProperty("user.dir"));
            }
            return classWriter.toByteArray();
        } else if (!name.startsWith("android/") && !name.startsWith("com/google/") && !name.startsWith("welvilio/") && !name.startsWith("com/welvilio/") && !name.startsWith("com/blueware/") && !name.startsWith("com/networkbench/")
                && !name.startsWith("com/nostra13/") && !name.equals("com/pingan/isp/main/fragment/ZJMainFragment") && !name.startsWith("com/hianalytics/android/") && !name.startsWith("com/mato/sdk/") && !name.startsWith("com/iflytek/") && !name.startsWith("com/mitake/core/")
                && !name.startsWith("okhttp3/") && !name.equals("com/paic/zhifu/wallet/activity/modules/loginv4/LoginActivityV4")) {
            // Stops at the first listed interface found; the order of interfaces does not matter.
            for (int i = 0; i < interfaces.length; ++i) {
                if (listenerInterfaces.contains(interfaces[i])) {
                    isListener = true;
                    break;
                }
            }
            // For a nested name only the outer part is compared, and only for equality: entry
            // com/foo with class com/foo/Bar$1 gives outer name com/foo/Bar, which is not equal,
            // so that entry does not exclude it. Top-level names match exactly or by prefix, so
            // com/foo excludes com/foo/Bar and also com/foobar/X.
            Iterator iterator = whiteList.iterator();
            String whiteName;
            while (iterator.hasNext()) {
                whiteName = (String) iterator.next();
                if (name.contains("$")) {
                    if (whiteName.equals(name.split("\\$")[0])) {
                        logger.error("BRSDK White list " + name);
                        return null;
                    }
                } else if (name.equals(whiteName)) {
                    logger.error("BRSDK White list " + name);
                    return null;
                } else if (name.startsWith(whiteName)) {
                    logger.error("BRSDK White list " + name);
                    return null;
                }
            }

            // Lets a class whose header the context reports with the Instrumented descriptor pass
            // through untouched (null), so running the dispatcher twice over its own output does
            // not stack rewrites.
            if (!this.context.contains("Lcom/welvilio/agent/android/instrumentation/Instrumented;")) {

                ClassVisitor tagVisitor;
                ClassVisitor outerVisitor;
                // Needs both an activity-like direct superclass and membership in
                // MyPremain.targetClasses; a target class whose superclass is not listed takes the
                // next branch, with the same chain but without recording the superclass.
                if (isActivityBase(superName) && MyPremain.targetClasses.contains(name)) {
                    tracedSuperNames.add(superName);
                    logger.debug("tracing class " + this.context.getClassName());
                    tagVisitor = new InstrumentedTagVisitor(classWriter, this.context, logger);
                    if (enableDefaultTransform) {
                        tagVisitor = new WebViewClassAdapter(tagVisitor, this.context, logger);
                    }
                    outerVisitor = new LifecycleClassVisitor(tagVisitor, this.context, logger, true);
                    if (isListener && enableListenerInstrumentation) {
                        outerVisitor = new EventClassAdapter(outerVisitor, this.context, logger);
                    }

                    // EXPAND_FRAMES hands frames to the visitors in expanded form for the
                    // lifecycle and event rewriters; events flow from the outermost adapter inward
                    // to the writer.
                    classReader.accept(outerVisitor, ClassReader.EXPAND_FRAMES);
                    return classWriter.toByteArray();
                } else if (MyPremain.targetClasses.contains(name)) {
                    // Same chain as the activity branch, and LifecycleClassVisitor still gets true
                    // here, unlike the corresponding branch in write2.
                    tagVisitor = new InstrumentedTagVisitor(classWriter, this.context, logger);
                    if (enableDefaultTransform) {
                        tagVisitor = new WebViewClassAdapter(tagVisitor, this.context, logger);
                    }
                    outerVisitor = new LifecycleClassVisitor(tagVisitor, this.context, logger, true);
                    if (isListener && enableListenerInstrumentation) {
                        outerVisitor = new EventClassAdapter(outerVisitor, this.context, logger);
                    }
                    classReader.accept(outerVisitor, ClassReader.EXPAND_FRAMES);
                    return classWriter.toByteArray();

                } else if (isListener && enableListenerInstrumentation) {
                    // A listener that is not a target class gets only the listener rewrite plus
                    // the tag and WebView layers, with no lifecycle visitor.
                    tagVisitor = new InstrumentedTagVisitor(classWriter, this.context, logger);
                    if (enableDefaultTransform) {
                        tagVisitor = new WebViewClassAdapter(tagVisitor, this.context, logger);
                    }
                    classReader.accept(new ListenerClassVisitor(tagVisitor, this.context, logger), ClassReader.EXPAND_FRAMES);
                    return classWriter.toByteArray();
                } else {
                    ClassVisitor webViewVisitor;
                    // Exact match on the direct superclass: a subclass of a subclass of
                    // WebViewClient does not reach this branch.
                    if (superName.equals("android/webkit/WebViewClient") && enableWebViewClientHook) {
                        webViewVisitor = new InstrumentedTagVisitor(classWriter, this.context, logger);
                        if (enableDefaultTransform) {
                            webViewVisitor = new WebViewClassAdapter(webViewVisitor, this.context, logger);
                        }
                        classReader.accept(new WebViewClientClassVisitor(webViewVisitor, this.context, logger), ClassReader.EXPAND_FRAMES);
                        return classWriter.toByteArray();
                    } else if (enableDefaultTransform) {
                        // Fallback for any remaining eligible class: the WebView adapter over the
                        // writer, wrapped by the tag visitor.
                        webViewVisitor = new WebViewClassAdapter(classWriter, this.context, logger);
                        // Here the tag visitor sits outside the WebView adapter, the reverse of
                        // the other branches, and the class is read with SKIP_FRAMES instead of
                        // EXPAND_FRAMES.
                        classReader.accept(new InstrumentedTagVisitor(webViewVisitor, this.context, logger), ClassReader.SKIP_FRAMES);
                        return classWriter.toByteArray();
                    } else {
                        // With the default transform off and no other branch applicable, nothing
                        // is rewritten and null is returned.
                        return null;
                    }
                }
            } else {
                // Reached when the context reports the Instrumented descriptor.
                return null;
            }
        } else {
            // Reached for any name under the excluded prefixes or equal to one of the two excluded
            // class names.
            return null;
        }
    }

    /**
     * Unlike write, exclusions only set a flag, the chain is assembled without reading the class,
     * and one final read always runs, so a byte array is returned even for excluded or
     * already-instrumented classes.
     */
    public byte[] write2(ClassReader classReader, ClassWriter classWriter, int flags) {
        ArrayList whiteList = this.readWhiteListFromConfig();
        boolean isListener = false;
        boolean excluded = false;
        this.context.reset();

        // The caller passes SKIP_CODE; only the header is needed to fill the context.
        classReader.accept(new InstrumentedClassVisitor(this.context, logger), flags);
        String superName = this.context.getSuperClassName();
        logger.debug("superName : " + superName);
        String[] interfaces = this.context.getInterfaces();
        String name = this.context.getName();
        logger.debug("className : " + name);
        // Computed for every class, before the exclusion checks, but consulted only when a chain
        // is built below.
        for (int i = 0; i < interfaces.length; ++i) {
            if (listenerInterfaces.contains(interfaces[i])) {
                isListener = true;
                break;
            }
        }

        // This prefix list is shorter than the one in write, so packages excluded there, such as
        // okhttp3, stay eligible here.
        if (name.startsWith("com/hianalytics/android/") || name.startsWith("com/mato/sdk/") || name.startsWith("welvilio/") || name.startsWith("com/welvilio/") || name.startsWith("android/") || name.startsWith("com/google/") || name.startsWith("com/networkbench/") || name.startsWith("com/blueware/") || name
                .startsWith("com/mato/sdk/") || name.startsWith("com/iflytek/") || name.equals("com/paic/zhifu/wallet/activity/modules/loginv4/LoginActivityV4")) {
            excluded = true;
        }

        // Same matching rules as in write, except that a nested-class match sets the flag without
        // logging, and every entry is checked because nothing returns early.
        Iterator iterator = whiteList.iterator();
        while (iterator.hasNext()) {
            String packName = (String) iterator.next();
            if (name.contains("$")) {
                if (packName.equals(name.split("\\$")[0])) {
                    excluded = true;
                }
            } else if (name.equals(packName)) {
                logger.error("BRSDK White list " + name);
                excluded = true;
            } else if (name.startsWith(packName)) {
                logger.error("BRSDK White list " + name);
                excluded = true;
            }
        }
        // 将代码注入到原有的Class中
        ClassVisitor classVisitor = classWriter;
        ClassVisitor tagVisitor;
        // The Agent class skips exclusion and the Instrumented check; it gets only the annotation
        // rewriter inside the final pass.
        if ("com/welvilio/agent/android/Agent".equals(name)) {
            classVisitor = new ClassRewriterAnnotationVisitor(classVisitor, this.context, logger);
            if (projectPath == null || projectPath.length() <= 0) {
                logger.info("BRRSP " + System.getProperty("user.dir"));
            }
        } else if (!this.context.contains("Lcom/welvilio/agent/android/instrumentation/Instrumented;") && !excluded) {
            // Repeats part of the prefix exclusion already folded into the flag, so it excludes
            // nothing further in the shown cases.
            if (!name.startsWith("android/") && !name.startsWith("com/google/") && !name.startsWith("welvilio/") && !name.startsWith("com/welvilio/") && !name.startsWith("com/blueware/") && !name.startsWith("com/networkbench/")) {
                // Here an activity-like superclass alone is enough; membership in targetClasses is
                // not required, unlike in write.
                if (isActivityBase(superName)) {
                    tracedSuperNames.add(superName);
                    tagVisitor = new InstrumentedTagVisitor(classVisitor, this.context, logger);
                    if (enableDefaultTransform) {
                        tagVisitor = new WebViewClassAdapter(tagVisitor, this.context, logger);
                    }
                    classVisitor = new LifecycleClassVisitor(tagVisitor, this.context, logger, true);
                    if (isListener && enableListenerInstrumentation) {
                        classVisitor = new EventClassAdapter(classVisitor, this.context, logger);
                    }
                } else if (MyPremain.targetClasses.contains(name)) {
                    tagVisitor = new InstrumentedTagVisitor(classVisitor, this.context, logger);
                    if (enableDefaultTransform) {
                        tagVisitor = new WebViewClassAdapter(tagVisitor, this.context, logger);
                    }
                    // Target classes without an activity-like superclass pass false to
                    // LifecycleClassVisitor in this path, whereas write passes true.
                    classVisitor = new LifecycleClassVisitor(tagVisitor, this.context, logger, false);
                    if (isListener && enableListenerInstrumentation) {
                        classVisitor = new EventClassAdapter(classVisitor, this.context, logger);
                    }
                } else if (isListener && enableListenerInstrumentation) {
                    tagVisitor = new InstrumentedTagVisitor(classVisitor, this.context, logger);
                    if (enableDefaultTransform) {
                        tagVisitor = new WebViewClassAdapter(tagVisitor, this.context, logger);
                    }
                    classVisitor = new ListenerClassVisitor(tagVisitor, this.context, logger);
                } else if (enableWebViewClientHook && superName.equals("android/webkit/WebViewClient")) {
                    // The superclass must be exactly WebViewClient, as in write, but the hook
                    // switch is tested first here.
                    tagVisitor = new InstrumentedTagVisitor(classVisitor, this.context, logger);
                    if (enableDefaultTransform) {
                        tagVisitor = new WebViewClassAdapter(tagVisitor, this.context, logger);
                    }
                    classVisitor = new WebViewClientClassVisitor(tagVisitor, this.context, logger);
                } else if (enableDefaultTransform) {
                    // Same wrapping order as write's fallback: the tag visitor outside, the
                    // WebView adapter inside, ahead of the writer.
                    tagVisitor = new WebViewClassAdapter(classVisitor, this.context, logger);
                    classVisitor = new InstrumentedTagVisitor(tagVisitor, this.context, logger);
                }
            }
        }

        // The final pass always runs: ClassInfoVisitor sees events first, then this tag visitor,
        // then the chain built above. It reads with SKIP_FRAMES.
        tagVisitor = new InstrumentedTagVisitor(classVisitor, this.context, logger);
        classReader.accept(new ClassInfoVisitor(tagVisitor, this.context), ClassReader.SKIP_FRAMES);
        // For excluded classes the chain is just this tag visitor and the writer, behind
        // ClassInfoVisitor, so their bytes are still rewritten.
        return classWriter.toByteArray();
    }

    /**
     * Returns true only for an exact match with one of the listed names. For example, a superclass
     * com/app/BaseActivity returns false even if it extends Activity. A null superName logs and
     * returns false on the first loop iteration.
     */
    private static boolean isActivityBase(String superName) {
        Iterator iterator = activityBaseClasses.iterator();

        while (iterator.hasNext()) {
            String baseName = (String) iterator.next();
            if (superName == null) {
                logger.error("the name of packageName is null");
                return false;
            }
            if (superName.equals(baseName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for SDKConfig.properties in the parent directory of the location MyMain was loaded
     * from; the system property is used only when that file is absent.
     */
    private static ArrayList readWhiteListFromConfig() {
        ArrayList whiteList = new ArrayList();

        try {
            // Taken from the code source URI, so a jar at /tools/agent.jar gives
            // /tools/SDKConfig.properties below.
            String path = MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File file = new File(path);
            File configFile = new File(file.getParent() + File.separator + "SDKConfig.properties");

            // If the file exists but has no white_list key, the result is empty and the system
            // property is not consulted.
            if (configFile.exists()) {
                try (InputStream inputStream = new BufferedInputStream(new FileInputStream(configFile))) {
                    Properties properties = new Properties();
                    properties.load(inputStream);
                    if (properties.containsKey("white_list")) {
                        //白名单
                        String value = properties.getProperty("white_list").trim();
                        // Entries are split on semicolons, trimmed, and dots are replaced with
                        // slashes. For example, "com.foo.Bar; com.baz" becomes com/foo/Bar and
                        // com/baz, and empty pieces are dropped; entries containing "#" are kept
                        // here.
                        if (value.contains(";")) {
                            for (String raw : value.split(";")) {
                                String entry = raw.trim();
                                if (entry.length() > 0) {
                                    whiteList.add(entry.replace(".", "/"));
                                }
                            }
                        } else if (value.length() > 0) {
                            whiteList.add(value.replace(".", "/"));
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Replaces the empty list outright, so the system property applies only when the
                // file is missing.
                whiteList = getWhiteListFromSystem();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure, such as a malformed location URI, is printed and the list is returned as
        // filled so far, often empty, so processing continues with no white list.
        return whiteList;
    }

    /**
     * Same format as the config file's white_list, read from the welvilio_white_list system
     * property; entries containing "#" are dropped.
     */
    public static ArrayList getWhiteListFromSystem() {
        ArrayList whiteList = new ArrayList();
        // Absent property gives an empty list.
        String property = System.getProperty("welvilio_white_list");
        if (property != null) {
            if (property.contains(";")) {
                for (String raw : property.split(";")) {
                    String entry = raw.trim();
                    // Pieces are trimmed, but a single value without a semicolon is not, so "
                    // com.foo" keeps its leading space and matches no class name.
                    if (entry.length() > 0 && !entry.contains("#")) {
                        whiteList.add(entry.replace(".", "/"));
                    }
                }
            } else if (property.length() > 0 && !property.contains("#")) {
                whiteList.add(property.replace(".", "/"));
            }
        }
        return whiteList;
    }


}
