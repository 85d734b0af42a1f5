/*
 * Rewrites compiled Android class bytes so that activities, fragments, UI listeners, web view
 * clients and ordinary methods gain probes, by chaining visitors from the lifecycle package in
 * front of a ClassWriter. Each class gets two passes over the same ClassReader. The first is a
 * scan that fills the shared ClassContext with the class name, superclass, interfaces and
 * annotations; the second is a rewrite whose visitor chain is picked from that scan. write returns
 * null for classes it skips, while write2 always re-emits the class and only varies the inner part
 * of the chain. A white list, read from a properties file beside the code location of MyMain or
 * else from a system property, excludes further classes, and the public static toggles switch
 * visitor groups off for every dispatcher at once.
 */
package com.welvilio.compile;

import com.welvilio.compile.lifecycle.ClassNameVisitor;
import com.welvilio.compile.lifecycle.ClassRewriterVisitor;
import com.welvilio.compile.lifecycle.InstrumentedClassVisitor;
import com.welvilio.compile.lifecycle.InstrumentedTagVisitor;
import com.welvilio.compile.lifecycle.LifecycleClassVisitor;
import com.welvilio.compile.lifecycle.ListenerClassVisitor;
import com.welvilio.compile.lifecycle.MethodCallVisitor;
import com.welvilio.compile.lifecycle.ViewListenerVisitor;
import com.welvilio.compile.lifecycle.WebChromeClientVisitor;
import com.welvilio.compile.lifecycle.WebViewClientVisitor;
import com.welvilio.compile.util.BuildLogger;
import com.welvilio.compile.util.FileLogger;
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
import java.util.Properties;

public class ClassWriteDispatcher {

    // SDK总开关
    // 监听接口插桩开关
    public static boolean enableListenerInstrumentation = true;
    // WebViewClient / WebChromeClient 插桩开关
    public static boolean enableWebViewHooks = true;
    // 方法调用插桩开关
    public static boolean enableTraceVisitor = true;

    // ClassWriter日志
    private static BuildLogger logger;
    // 注册类到存储对象
    private final ClassInfoRegistry registry;
    // 用于存储扫描到的类信息
    private final ClassContext classContext;
    // 记录已插桩类的父类名
    private static ArrayList<String> instrumentedClasses = new ArrayList<String>();
    // 记录项目的路径
    private static final String projectPath = MyPremain.getProjectPath();
    // 记录 Activity 类并指定需要植入指定方法插入代码
    private static ArrayList<String> activityClasses = new ArrayList<String>(Arrays.asList("android/app/Activity",
            "android/app/Fragment", "android/accounts/AccountAuthenticatorActivity", "android/app/ActivityGroup",
            "android/app/TabActivity", "android/app/AliasActivity", "android/app/ExpandableListActivity",
            "android/app/ListActivity", "android/app/LauncherActivity", "android/preference/PreferenceActivity",
            "android/app/NativeActivity", "android/support/v4/app/FragmentActivity", "android/support/v4/app/Fragment",
            "android/support/v4/app/DialogFragment", "android/support/v4/app/ListFragment",
            "android/support/v7/app/ActionBarActivity", "android/support/v7/app/AppCompatActivity",
            "android/support/v7/app/AppCompatDialogFragment", "org/apache/cordova/CordovaActivity"));


    /**
     * Internal names, with slashes and '$' for nested types. A class counts as a listener only
     * when one of these strings exactly equals one of the interface names the scan stores in
     * ClassContext.
     */
    private static ArrayList<String> listenerClasses = new ArrayList<String>(Arrays.asList(
            "android/support/v4/view/ViewPager$OnPageChangeListener",
            "android/widget/AdapterView$OnItemClickListener", "android/widget/AdapterView$OnItemSelectedListener",
            "android/view/View$OnClickListener", "android/support/v7/widget/Toolbar$OnMenuItemClickListener",
            "android/widget/AdapterView$OnItemSelectedListener", "android/view/MenuItem$OnMenuItemClickListener"));
    /**
     * Returns the static list itself rather than a copy, so a caller that adds to it also changes
     * what isActivityClass accepts for every dispatcher.
     */
    public static ArrayList<String> getActivityClasses() {
        return activityClasses;
    }

    /**
     * 构造类分发器
     * 
     * @param theLogger
     *            log
     */
    public ClassWriteDispatcher(BuildLogger theLogger) {
        // The logger field is static, so constructing another dispatcher replaces the logger used
        // by isActivityClass and by every existing instance.
        logger = theLogger;
        registry = ClassInfoRegistry.getInstance();
        // ClassContext carries scan results from the scan pass to the rewrite pass within one
        // call; two concurrent write calls on one instance would overwrite each other's results
        // after reset.
        classContext = new ClassContext(registry, logger);
    }

    public byte[] visitClassBytes(byte[] classBuffer) {
        ClassReader copyReader = new ClassReader(classBuffer);
        // Passing the reader to the writer lets it copy unchanged parts of the constant pool, and
        // COMPUTE_MAXS recomputes max stack and locals after probes are inserted.
        ClassWriter copyWriter = new ClassWriter(copyReader, ClassWriter.COMPUTE_MAXS);

        // These flags only affect the scan pass, which needs just names, superclass, interfaces
        // and annotations; write chooses its own flags for the rewriting pass.
        return write(copyReader, copyWriter, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    public byte[] visitClassBytes(InputStream classFileStream) {
        try {
            ClassReader copyReader = new ClassReader(classFileStream);
            ClassWriter copyWriter = new ClassWriter(copyReader, ClassWriter.COMPUTE_MAXS);

            // Unlike the byte-array overload, this path goes through write2, which never returns
            // null, and scans with only SKIP_CODE, so debug information stays visible to the scan
            // visitor.
            return write2(copyReader, copyWriter, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            // A read failure yields null, the same value write returns for classes it does not
            // instrument.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decides from the scan result which visitor chain, if any, rewrites the class, and returns
     * the new bytes or null.
     */
    public byte[] write(ClassReader copyReader, ClassWriter copyWriter, int flags) {
        // The white list is re-read from disk or the system property on every call, so edits to it
        // take effect without restarting.
        ArrayList<String> whiteList = readWhiteList();

        // 默认为False
        boolean isListener = false;

        // 扫描信息存储至classContext
        classContext.reset();
        // Must run after reset and before the getters below; otherwise name, superclass and
        // interfaces would still describe the previously scanned class.
        copyReader.accept(new InstrumentedClassVisitor(classContext, logger), flags);

        // 从classContext取出关键部分
        final String superClassName = classContext.getSuperClassName();
        String[] interfaceNames = classContext.getInterfaceNames();
        // 取出扫描到的类名
        String scannerClassName = classContext.getClassName();

        // barrierVisitor is the head of the chain: each wrapper takes the previous head as its
        // delegate, so the visitor built last sees events first and copyWriter sees them last.
        ClassVisitor barrierVisitor = copyWriter;

        // 如果扫描到的类名为SDK自己的Agent,则进行强行重写
        if ("com/welvilio/agent/android/Agent".equals(scannerClassName)) {
            // This check must stay ahead of the package filter below. The Agent class lives under
            // com/welvilio/, so that filter would otherwise return null for it. Events flow through
            // ClassRewriterVisitor, then InstrumentedTagVisitor, then the writer.
            barrierVisitor = new InstrumentedTagVisitor(barrierVisitor, classContext, logger);
            copyReader.accept(new ClassRewriterVisitor(barrierVisitor, classContext, logger), ClassReader.EXPAND_FRAMES);

            // 记录集成成功信息到 welvilio.txt
            if (projectPath != null && projectPath.length() > 0) {
                FileLogger fileLogger = new FileLogger(projectPath + "/welvilio.txt");
                fileLogger.info("BRSDK v" + MyPremain.getVersion() + " integration success.");
            } else {
                // A null or empty project path falls back to the JVM working directory for
                // welvilio.txt.
                String projectPathWithoutFlag = System.getProperty("user.dir");
                logger.info("BRRSP " + projectPathWithoutFlag);
                FileLogger fileLogger = new FileLogger(projectPathWithoutFlag + "/welvilio.txt");
                fileLogger.info("BRSDK v" + MyPremain.getVersion() + " integration success.");
            }

            // The Agent is returned without the white list or annotation checks, so it is
            // rewritten on every call that sees it.
            return copyWriter.toByteArray();
        }

        // 系统及第三方SDK的类不做处理,返回null
        if (scannerClassName.startsWith("android/") || scannerClassName.startsWith("com/google/") || scannerClassName.startsWith("welvilio/")
                || scannerClassName.startsWith("com/welvilio/") || scannerClassName.startsWith("com/blueware/") || scannerClassName.startsWith("com/networkbench/")
                || scannerClassName.startsWith("com/nostra13/") || scannerClassName.equals("com/pingan/isp/main/fragment/ZJMainFragment")
                || scannerClassName.startsWith("com/hianalytics/android/") || scannerClassName.startsWith("com/mato/sdk/")
                || scannerClassName.startsWith("com/iflytek/") || scannerClassName.startsWith("com/mitake/core/") || scannerClassName.startsWith("okhttp3/")) { // 存在于白名单的忽略
            // Matching is on the internal name with slashes, and it happens before listener
            // detection, so these classes never reach any rewriting visitor.
            return null; // not instrumented.
        }

        // 即便能够进入write，仍需判断是否需要继续处理该类
        if (scannerClassName.equals("com/paic/zhifu/wallet/activity/modules/loginv4/LoginActivityV4")) {
            return null;
        }

        // 判断当前类是否实现了监听接口
        for (String classInList : listenerClasses) {
            // Ends the outer loop once the inner loop has found a match; the inner break only
            // leaves the interface loop.
            if (isListener) {
                break;
            }

            // Example: interfaces {"android/view/View$OnClickListener"} match the fourth list
            // entry, isListener becomes true, and the next outer iteration exits.
            for (int j = 0, length = interfaceNames.length; j < length; ++j) {
                if (classInList.equals(interfaceNames[j])) {
                    // 当前扫描类实现了监听接口
                    isListener = true;
                    break;
                }
            }
        }

        // 白名单中的类不做处理
        for (String whiteClass : whiteList) {
            // Nested and anonymous classes are matched by their outermost name only, and only
            // exactly: with entry a/b/C the class a/b/C$1 is skipped, but with entry a/b it is
            // not.
            if (scannerClassName.contains("$")) {
                if (whiteClass.equals(scannerClassName.split("\\$")[0])) {
                    logger.error("BRSDK White list " + scannerClassName);
                    return null;
                }
            } else {
                if (scannerClassName.equals(whiteClass)) {
                    logger.error("BRSDK White list " + scannerClassName);
                    return null;
                }

                // A raw text prefix test: entry a/b skips a/b/X and also a/bc/X.
                if (scannerClassName.startsWith(whiteClass)) {
                    logger.error("BRSDK White list " + scannerClassName);
                    return null;
                }
            }
        }

        // Classes that already carry this annotation descriptor return null and are not rewritten
        // again; white-listed classes are rejected earlier, with a log line, whether annotated or
        // not.
        if (classContext.hasAnnotation("Lcom/welvilio/agent/android/instrumentation/Instrumented;")) {
            return null;
        }

        // 开始对扫描到的类进行处理 若当前扫描类的父类是Activity or Fragment,则其下方所有方法对应生命周期都会在相对应方法处埋下探针
        if (isActivityClass(superClassName)) {
            // Adds the direct superclass each time a subclass is rewritten, duplicates included;
            // nothing in this class removes entries.
            instrumentedClasses.add(superClassName);

            // Resulting chain: ViewListenerVisitor when enabled, then LifecycleClassVisitor, then
            // MethodCallVisitor when enabled, then InstrumentedTagVisitor, then the writer. A
            // class extending android/app/Activity that also implements View$OnClickListener ends
            // here and never reaches ListenerClassVisitor.
            barrierVisitor = new InstrumentedTagVisitor(copyWriter, classContext, logger);
            if (enableTraceVisitor) {
                barrierVisitor = new MethodCallVisitor(barrierVisitor, classContext, logger);
            }
            barrierVisitor = new LifecycleClassVisitor(barrierVisitor, classContext, logger, true);

            if (isListener && enableListenerInstrumentation) {
                barrierVisitor = new ViewListenerVisitor(barrierVisitor, classContext, logger);
            }
            copyReader.accept(barrierVisitor, ClassReader.EXPAND_FRAMES);

            return copyWriter.toByteArray();
        }
        // Catches classes named in MyPremain.lifecycleClasses whose direct superclass is not in
        // activityClasses; the chain is the same as in the branch above.
        if (MyPremain.lifecycleClasses.contains(scannerClassName)) {
            barrierVisitor = new InstrumentedTagVisitor(copyWriter, classContext, logger);
            if (enableTraceVisitor) {
                barrierVisitor = new MethodCallVisitor(barrierVisitor, classContext, logger);
            }
            barrierVisitor = new LifecycleClassVisitor(barrierVisitor, classContext, logger, true);

            if (isListener && enableListenerInstrumentation) {
                barrierVisitor = new ViewListenerVisitor(barrierVisitor, classContext, logger);
            }
            copyReader.accept(barrierVisitor, ClassReader.EXPAND_FRAMES);

            return copyWriter.toByteArray();
        }

        // Only listener classes that matched neither branch above get here; ListenerClassVisitor
        // is made the head inline in the accept call instead of being stored in barrierVisitor.
        if (isListener && enableListenerInstrumentation) {
            // 实现了监听接口的类
            barrierVisitor = new InstrumentedTagVisitor(copyWriter, classContext, logger);
            if (enableTraceVisitor) {
                barrierVisitor = new MethodCallVisitor(barrierVisitor, classContext, logger);
            }
            copyReader.accept(new ListenerClassVisitor(barrierVisitor, classContext, logger), ClassReader.EXPAND_FRAMES);

            return copyWriter.toByteArray();
        }
        // 检查当前类是否继承于WebViewClient,若是则对应方法会埋下探针
        else if (superClassName.equals("android/webkit/WebViewClient") && enableWebViewHooks) {
            // Only a direct WebViewClient superclass matches; a class extending a subclass of it
            // falls through to the later branches.
            barrierVisitor = new InstrumentedTagVisitor(copyWriter, classContext, logger);
            if (enableTraceVisitor) {
                barrierVisitor = new MethodCallVisitor(barrierVisitor, classContext, logger);
            }
            copyReader.accept(new WebViewClientVisitor(barrierVisitor, classContext, logger), ClassReader.EXPAND_FRAMES);

            return copyWriter.toByteArray();
        }
        // 检查当前类是否继承于WebChromeClient,若是则对应方法会埋下探针
        else if (superClassName.equals("android/webkit/WebChromeClient") && enableWebViewHooks) {
            // Same shape as the WebViewClient branch; a class can reach at most one of the two,
            // since its superclass name matches only one.
            barrierVisitor = new InstrumentedTagVisitor(copyWriter, classContext, logger);
            if (enableTraceVisitor) {
                barrierVisitor = new MethodCallVisitor(barrierVisitor, classContext, logger);
            }
            copyReader.accept(new WebChromeClientVisitor(barrierVisitor, classContext, logger), ClassReader.EXPAND_FRAMES);

            return copyWriter.toByteArray();
        }
        // 其余类只插入方法调用监控
        else if (enableTraceVisitor) {
            // The order is reversed from the branches above: InstrumentedTagVisitor becomes the
            // head and MethodCallVisitor sits next to the writer.
            barrierVisitor = new MethodCallVisitor(copyWriter, classContext, logger);
            barrierVisitor = new InstrumentedTagVisitor(barrierVisitor, classContext, logger);
            // SKIP_FRAMES keeps stack map frames from reaching these visitors, while every other
            // rewriting branch in write uses EXPAND_FRAMES.
            copyReader.accept(barrierVisitor, ClassReader.SKIP_FRAMES);

            return copyWriter.toByteArray();
        }

        // Reached when no branch applies and tracing is off; with all three toggles false, write
        // rewrites only the Agent, activity subclasses and lifecycleClasses entries.
        return null;
    }

    /**
     * Follows the same selection order as write but always returns bytes: classes write would skip
     * still pass through ClassNameVisitor and an outer InstrumentedTagVisitor, and the choice only
     * decides what sits between them and the writer.
     */
    public byte[] write2(ClassReader copyReader, ClassWriter copyWriter, int flags) {
        // 读取白名单
        ArrayList<String> whiteList = readWhiteList();

        // 用于记录扫描到的类是否含有设置监听的方式
        boolean isListener = false;
        // 记录扫描到的类是否位于白名单
        boolean containsWhiteList = false;

        classContext.reset();
        copyReader.accept(new InstrumentedClassVisitor(classContext, logger), flags);

        // 获取扫描结果并存储
        final String superClassName = classContext.getSuperClassName();
        String[] interfaceNames = classContext.getInterfaceNames();
        String scannerClassName = classContext.getClassName();

        // 遍历当前扫描到的类所实现的接口,看其是否属于监听接口
        for (int i = 0, length = interfaceNames.length; i < length; ++i) {
            // contains is an exact string match, so the result is the same as write's nested loop.
            if (listenerClasses.contains(interfaceNames[i])) {
                isListener = true;
                break;
            }
        }

        // 过滤字符串
        if (scannerClassName.startsWith("com/hianalytics/android/") || scannerClassName.startsWith("com/mato/sdk/")
                || scannerClassName.startsWith("welvilio/") || scannerClassName.startsWith("com/welvilio/")
                || scannerClassName.startsWith("android/") || scannerClassName.startsWith("com/google/")
                || scannerClassName.startsWith("com/networkbench/") || scannerClassName.startsWith("com/blueware/")
                || scannerClassName.startsWith("com/mato/sdk/") || scannerClassName.startsWith("com/iflytek/")) {
            // This prefix list is shorter than write's, so some prefixes that write skips receive
            // the inner visitors here unless they are white-listed.
            containsWhiteList = true;
        }
        if (scannerClassName.equals("com/paic/zhifu/wallet/activity/modules/loginv4/LoginActivityV4")) {
            containsWhiteList = true;
        }

        // 若位于白名单中,则containsWhiteList为True
        for (String whiteClass : whiteList) {
            // Matches the same way as write, except that nested-class hits are not logged and the
            // loop keeps running after a hit, which only sets the flag again.
            if (scannerClassName.contains("$")) {
                if (whiteClass.equals(scannerClassName.split("\\$")[0])) {
                    containsWhiteList = true;
                }
            } else {
                if (scannerClassName.equals(whiteClass)) {
                    logger.error("BRSDK White list " + scannerClassName);
                    containsWhiteList = true;
                } else if (scannerClassName.startsWith(whiteClass)) {
                    logger.error("BRSDK White list " + scannerClassName);
                    containsWhiteList = true;
                }
            }
        }

        // Starts the chain at the writer; the outer InstrumentedTagVisitor and ClassNameVisitor
        // added below wrap whatever is chosen here.
        ClassVisitor outclassVisitor = copyWriter;
        // The Agent class is rewritten here even though containsWhiteList is set for it by the
        // com/welvilio/ prefix above.
        if ("com/welvilio/agent/android/Agent".equals(scannerClassName)) {
            // 重写Agent类
            outclassVisitor = new ClassRewriterVisitor(outclassVisitor, classContext, logger);

            if (projectPath != null && projectPath.length() > 0) {
                FileLogger fileLogger = new FileLogger(projectPath + "/welvilio.txt");
                fileLogger.info("BRSDK v" + MyPremain.getVersion() + " integration success.");
            } else {
                String projectPathWithoutFlag = System.getProperty("user.dir");
                logger.info("BRRSP " + projectPathWithoutFlag);
                FileLogger fileLogger = new FileLogger(projectPathWithoutFlag + "/welvilio.txt");
                fileLogger.info("BRSDK v" + MyPremain.getVersion() + " integration success.");
            }
        } else if (!classContext.hasAnnotation("Lcom/welvilio/agent/android/instrumentation/Instrumented;") && !containsWhiteList) { // 未插桩且不在白名单中的类
            if (!(scannerClassName.startsWith("android/") || scannerClassName.startsWith("com/google/")
                    || scannerClassName.startsWith("welvilio/") || scannerClassName.startsWith("com/welvilio/")
                    || scannerClassName.startsWith("com/blueware/") || scannerClassName.startsWith("com/networkbench/"))) {

                // Together with the outer wrapping below, this branch puts two
                // InstrumentedTagVisitor instances in the chain, one next to the writer and one
                // just inside ClassNameVisitor.
                if (isActivityClass(superClassName)) { // 处理Activity内的方法
                    outclassVisitor = new InstrumentedTagVisitor(outclassVisitor, classContext, logger);
                    if (enableTraceVisitor) {
                        outclassVisitor = new MethodCallVisitor(outclassVisitor, classContext, logger);
                    }
                    outclassVisitor = new LifecycleClassVisitor(outclassVisitor, classContext, logger, true);

                    if (isListener && enableListenerInstrumentation) {
                        outclassVisitor = new ViewListenerVisitor(outclassVisitor, classContext, logger);
                    }
                } else if (MyPremain.lifecycleClasses.contains(scannerClassName)) {
                    outclassVisitor = new InstrumentedTagVisitor(outclassVisitor, classContext, logger);
                    if (enableTraceVisitor) {
                        outclassVisitor = new MethodCallVisitor(outclassVisitor, classContext, logger);
                    }
                    outclassVisitor = new LifecycleClassVisitor(outclassVisitor, classContext, logger, true);

                    if (isListener && enableListenerInstrumentation) {
                        outclassVisitor = new ViewListenerVisitor(outclassVisitor, classContext, logger);
                    }
                } else if (isListener && enableListenerInstrumentation) {
                    // 实现了监听接口的类
                    outclassVisitor = new InstrumentedTagVisitor(outclassVisitor, classContext, logger);
                    if (enableTraceVisitor) {
                        outclassVisitor = new MethodCallVisitor(outclassVisitor, classContext, logger);
                    }
                    outclassVisitor = new ListenerClassVisitor(outclassVisitor, classContext, logger);
                } else if (enableWebViewHooks && superClassName.equals("android/webkit/WebViewClient")) { // 处理WebView内的方法
                    outclassVisitor = new InstrumentedTagVisitor(outclassVisitor, classContext, logger);
                    if (enableTraceVisitor) {
                        outclassVisitor = new MethodCallVisitor(outclassVisitor, classContext, logger);
                    }
                    outclassVisitor = new WebViewClientVisitor(outclassVisitor, classContext, logger);
                } else if (superClassName.equals("android/webkit/WebChromeClient") && enableWebViewHooks) { // 处理WebView内的方法
                    outclassVisitor = new InstrumentedTagVisitor(outclassVisitor, classContext, logger);
                    if (enableTraceVisitor) {
                        outclassVisitor = new MethodCallVisitor(outclassVisitor, classContext, logger);
                    }
                    outclassVisitor = new WebChromeClientVisitor(outclassVisitor, classContext, logger);
                } else if (enableTraceVisitor) {
                    // As in write, the tracing-only chain puts InstrumentedTagVisitor outside
                    // MethodCallVisitor, and the outer pair below is then added around both.
                    outclassVisitor = new MethodCallVisitor(outclassVisitor, classContext, logger);
                    outclassVisitor = new InstrumentedTagVisitor(outclassVisitor, classContext, logger);
                }
            }
        }

        // 其他情况统一注入插桩
        InstrumentedTagVisitor mtracerclass = new InstrumentedTagVisitor(outclassVisitor, classContext, logger);
        // ClassNameVisitor heads every chain built by write2, so it sees each event first.
        ClassNameVisitor classNameVisitor = new ClassNameVisitor(mtracerclass, classContext);

        // The flags argument only affected the scan; this single rewrite pass always uses
        // SKIP_FRAMES, including for the lifecycle and listener chains that write runs with
        // EXPAND_FRAMES.
        copyReader.accept(classNameVisitor, ClassReader.SKIP_FRAMES);
        return copyWriter.toByteArray();
    }

    /**
     * Exact comparison against the direct superclass only, so a class whose parent is an app's own
     * subclass of AppCompatActivity does not match. A null name yields false, and it is logged
     * when the list is non-empty.
     */
    private static boolean isActivityClass(String superClassName) {
        // 判断父类是否为 Activity、Fragment 等类
        boolean result = false;
        for (String activityClass : activityClasses) {
            if (superClassName == null) {
                logger.error("the name of packageName is null");
                return result;
            }
            if (superClassName.equals(activityClass)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // 读取白名单数据存入whiteList
    private static ArrayList<String> readWhiteList() {
        // Looks for SDKConfig.properties in the directory that contains the code source of MyMain,
        // i.e. the parent of its jar or class directory.
        ArrayList<String> whiteList = new ArrayList<>();

        try {
            // toURI().getPath() decodes escapes such as %20 so File can use the path; a failure
            // here, such as a null code source, is caught at the end and leaves the list empty.
            String path = MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().toString();
            File agentFile = new File(path);
            String properties_path = agentFile.getParent() + File.separator + "SDKConfig.properties";
            File file = new File(properties_path);

            if (file.exists()) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    Properties properties = new Properties();
                    properties.load(in);
                    if (properties.containsKey("white_list")) {
                        String white_list = properties.getProperty("white_list").trim();
                        if (white_list.contains(";")) {
                            // Example: "a.b.C;;d.e" gives [a/b/C, d/e]; the empty middle piece is
                            // dropped and dots become slashes to match internal class names.
                            String[] white_list_arr = white_list.split(";");
                            for (String white_str : white_list_arr) {
                                white_str = white_str.trim();
                                white_str = white_str.replace(".", "/");
                                if (white_str.length() > 0) {
                                    whiteList.add(white_str);
                                }
                            }
                        } else if (white_list.length() > 0) {
                            // A value without ';' was trimmed when read, so it becomes a single
                            // entry after dot replacement; unlike the system property path,
                            // entries containing '#' are kept here.
                            whiteList.add(white_list.replace(".", "/"));
                        }
                    }
                } catch (FileNotFoundException e1) {
                    // A load failure prints the trace and returns an empty list, because parsing
                    // only starts after load succeeds.
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            } else {
                // 尝试读取系统属性
                whiteList = getWhiteListFromSystem();
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return whiteList;
    }

    /**
     * Applies the same ';' and dot rules as the file, but drops any entry containing '#'. A value
     * without ';' is not trimmed. Returns an empty list when welvilio_white_list is unset.
     */
    public static ArrayList getWhiteListFromSystem() {
        ArrayList<String> whiteList = new ArrayList<>();

        String white_list = System.getProperty("welvilio_white_list");

        if (white_list != null) {
            if (white_list.contains(";")) {
                // Example: " x.Y ; #z.W;p.Q" gives [x/Y, p/Q]: pieces are trimmed, the piece
                // containing '#' is dropped, and dots become slashes.
                String[] white_list_arr = white_list.split(";");
                for (String white_str : white_list_arr) {
                    white_str = white_str.trim();
                    white_str = white_str.replace(".", "/");
                    if (white_str.length() > 0 && !white_str.contains("#")) {
                        whiteList.add(white_str);
                    }
                }
            } else {
                // Without ';' the raw value keeps surrounding spaces, so " a.B" becomes the entry
                // " a/B", which write then compares literally against class names.
                if (white_list.length() > 0 && !white_list.contains("#")) {
                    String white_str = white_list.replace(".", "/");
                    whiteList.add(white_str);
                }
            }
        }

        return whiteList;
    }
}
