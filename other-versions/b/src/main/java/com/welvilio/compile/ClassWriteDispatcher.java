/*
 * Decides, class by class, whether and how to rewrite compiled bytecode, then runs the chosen ASM
 * visitor chain. Each call first clears the shared InstrumentationContext with reset and runs a
 * PrefilterClassVisitor pass, which fills the context with the class name, superclass, interfaces
 * and tags. Because that one context is shared, calls on a single dispatcher must not overlap.
 * Package exclusions, an external white list, an instrumented tag, the manifest's activity list,
 * the activity base classes and the listener interfaces then pick a chain of wrapping visitors.
 * write returns null when nothing is rewritten, while write2 returns rebuilt bytes for every
 * class.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.FileLogImpl;
import com.welvilio.compile.util.Log;
import com.welvilio.compile.visitor.ActionClassVisitor;
import com.welvilio.compile.visitor.ActivityClassVisitor;
import com.welvilio.compile.visitor.AgentClassVistitor;
import com.welvilio.compile.visitor.AnnotationClassVisitor;
import com.welvilio.compile.visitor.ContextInitializationClassVisitor;
import com.welvilio.compile.visitor.InnerActionClassVisitor;
import com.welvilio.compile.visitor.PrefilterClassVisitor;
import com.welvilio.compile.visitor.WebViewClassVisitor;
import com.welvilio.compile.visitor.WrapMethodClassVisitor;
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

/**
 * 负责分发文件 同步文件写入
 */
public class ClassWriteDispatcher {
    /**
 * 是否插装视图动作回调（点击、选择等）
 */
    public static boolean INCLUDE_CRASH_TRACE = true;
    /**
 * 是否插装WebViewClient
 */
    public static boolean INCLUDE_WEBVIEW = true;
    /**
 * 是否插装WebChromeClient
 */
    public static final boolean INCLUDE_CHROMCLIENT = false;
    /**
 * 是否包装方法调用
 */
    public static boolean INCLUDE_INTERACTION = true;

    /**
     * This field is static, so each constructor call replaces the log used by every dispatcher,
     * including the static isIncludedSuperClassName.
     */
    private static Log log;
    private final ClassRemapperConfig config;
    /**
     * There is one context per dispatcher, reset and refilled at the start of every write or
     * write2 call, and the visitors it is handed read and update it during their pass.
     */
    private final InstrumentationContext context;

    /**
     * Collects the direct superclass of each manifest activity that extends a listed base class.
     * It is appended to on every match, so the same name can appear many times.
     */
    private static ArrayList<String> baseClasses = new ArrayList<String>();

    /**
     * Read once, when the class is initialised; it decides which folder receives the success line
     * for the agent class.
     */
    private final static String CURRENT_WORK_PATH = MyPremain.getProjectPath();
    private final static String WELVILIO_AGENT = "com/welvilio/agent/android/Agent";

    /**
     * Direct superclasses, in internal slash form, that mark a class as an activity or fragment;
     * isIncludedSuperClassName compares against them by exact match only.
     */
    private static ArrayList<String> activityClasses = new ArrayList<String>(Arrays.asList("android/app/Activity", "android/app/Fragment",
            "android/accounts/AccountAuthenticatorActivity", "android/app/ActivityGroup", "android/app/TabActivity",
            "android/app/AliasActivity", "android/app/ExpandableListActivity", "android/app/ListActivity",
            "android/app/LauncherActivity", "android/preference/PreferenceActivity", "android/app/NativeActivity",

            "android/support/v4/app/FragmentActivity", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment",
            "android/support/v4/app/ListFragment",

            "android/support/v7/app/ActionBarActivity", "android/support/v7/app/AppCompatActivity", "android/support/v7/app/AppCompatDialogFragment",

            "org/apache/cordova/CordovaActivity"));

    /**
     * Listener interfaces that set isViewAction when any of them appears among the interfaces the
     * prefilter recorded for the class.
     */
    private static ArrayList<String> interfaceClasses = new ArrayList<String>(Arrays.asList(
            "android/support/v4/view/ViewPager$OnPageChangeListener", "android/widget/AdapterView$OnItemClickListener",
            "android/widget/AdapterView$OnItemSelectedListener", "android/view/View$OnClickListener", "android/support/v7/widget/Toolbar$OnMenuItemClickListener",
            "android/widget/AdapterView$OnItemSelectedListener", "android/view/MenuItem$OnMenuItemClickListener"));

    /**
     * The config comes from the ClassRemapperConfig singleton, and the context is built from that
     * config and the given log.
     */
    public ClassWriteDispatcher(Log mlog) {
        log = mlog;
        this.config = ClassRemapperConfig.getInstance();
        context = new InstrumentationContext(config, log);
    }

    /**
     * The class is read twice. The first read skips code, debug info and frames, which is enough
     * for the prefilter to learn the header; the second read is a full pass through the chosen
     * chain. Null means no rewritten bytes are available, either because write chose none or
     * because an IOException occurred.
     */
    public byte[] visitClassBytes(byte[] classByte) {
        try {
            ClassReader classReader = new ClassReader(classByte);
            // Handing the reader to the writer lets ASM reuse the constant pool. COMPUTE_MAXS
            // recomputes max stack and max locals after visitors add instructions, but it does not
            // compute stack map frames.
            ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);
            byte[] result = write(classReader, classWriter, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the byte-array form, this goes to write2 and skips only code in the prefilter pass.
     * Its result is null only when an IOException occurs, for example when the stream cannot be
     * read.
     */
    public byte[] visitClassBytes(InputStream inputStream) {
        try {
            ClassReader classReader = new ClassReader(inputStream);
            ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);
            byte[] result = write2(classReader, classWriter, ClassReader.SKIP_CODE);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns the rewritten class, or null when the class is excluded, white-listed, tagged as
     * instrumented or matches no branch. The agent class is handled before any exclusion, so it is
     * always rewritten here.
     */
    public byte[] write(ClassReader classReader, ClassWriter classWriter, int flag) throws IOException {
        ArrayList<String> whiteList = getWhiteList();
        boolean isViewAction = false;
        String superName = "an unknown class";
        String[] implInterfaces = new String[0];
        // Must run before the prefilter pass; otherwise the names and tags of the previous class
        // would leak into this decision.
        context.reset();
        // Only the prefilter sees the class at this point, and everything below decides from what
        // it stored in the context.
        classReader.accept(new PrefilterClassVisitor(context, log), flag);
        superName = context.getSuperClassName();
        implInterfaces = context.getImplInterfaces();
        String className = context.getClassName();
        ClassVisitor cv = classWriter;
        //针对agent
        if (WELVILIO_AGENT.equals(className)) {
            // Visitors wrap the writer from the inside out, so the last one built receives the
            // reader's events first and passes them inward; here AgentClassVistitor runs ahead of
            // AnnotationClassVisitor.
            cv = new AnnotationClassVisitor(cv, context, log);
            cv = new AgentClassVistitor(cv, context, log);
            classReader.accept(cv, ClassReader.EXPAND_FRAMES);
            // Appends a success line to welvilio.txt in the project path, or in the working
            // directory when no path is set. This repeats each time this class is processed.
            if (CURRENT_WORK_PATH != null && CURRENT_WORK_PATH.length() > 0) {
                new FileLogImpl(CURRENT_WORK_PATH + "/welvilio.txt").info("BRSDK v" + MyPremain.getVersion() + " integration success.");
            } else {
                String path = System.getProperty("user.dir");
                log.info("BRRSP " + path);
                new FileLogImpl(path + "/welvilio.txt").info("BRSDK v" + MyPremain.getVersion() + " integration success.");
            }
            return classWriter.toByteArray();
        }

        //白名单
        if (className.startsWith("android/")) {
            // Classes under these fixed package prefixes, and two exact class names, are never
            // rewritten by write.
            return null;
        }
        if (className.startsWith("com/google/")) {
            return null;
        }
        if (className.startsWith("welvilio/")) {
            return null;
        }
        if (className.startsWith("com/welvilio/")) {
            return null;
        }
        if (className.startsWith("com/blueware/")) {
            return null;
        }
        if (className.startsWith("com/networkbench/")) {
            return null;
        }
        if (className.startsWith("com/nostra13/")) {
            return null;
        }
        if (className.equals("com/pingan/isp/main/fragment/ZJMainFragment")) {
            return null;
        }
        if (className.startsWith("com/hianalytics/android/")) {
            return null;
        }

        if (className.startsWith("com/mato/sdk/")) {
            return null;
        }

        if (className.startsWith("com/iflytek/")) {
            return null;
        }

        if (className.startsWith("com/mitake/core/")) {
            return null;
        }

        if (className.startsWith("okhttp3/")) {
            return null;
        }

        if (className.equals("com/paic/zhifu/wallet/activity/modules/loginv4/LoginActivityV4")) {
            return null;
        }

        // 获得类所实现的接口
        for (int i = 0; i < implInterfaces.length; i++) {
            // The loop stops at the first matching interface, because one match is enough for the
            // listener branches below.
            if (interfaceClasses.contains(implInterfaces[i])) {
                isViewAction = true;
                break;
            }
        }

        //白名单，插装时不生成bytes
        for (String activity : whiteList) {
            // An inner class is matched by its part before the first $, and only by equality; a
            // top-level class matches by equality or prefix. For example, with the entry
            // com/a/Main, class com/a/Main$1 splits to com/a/Main and returns null; with the entry
            // com/b, top-level class com/b/X returns null by prefix.
            if (className.contains("$")) {
                String majorClassName = className.split("\\$")[0];
                if (activity.equals(majorClassName)) {
                    log.error("BRSDK White list " + className);
                    return null;
                }
            } else {
                if (className.equals( activity )) {
                    log.error("BRSDK White list " + className);
                    return null;
                } else if (className.startsWith(activity)) {
                    log.error("BRSDK White list " + className);
                    return null;
                }
            }
        }

        // Reset cleared the tags, so at this point they come only from the prefilter pass. A class
        // carrying this descriptor gets no chain, and the method returns null.
        if (!context.hasTag("Lcom/welvilio/agent/android/instrumentation/Instrumented;")) {

            // Branch order matters. First comes a manifest activity extending a listed base class,
            // which also records its superclass. Any other manifest activity gets the same chain,
            // then listener classes are handled, then WebViewClient subclasses, then every
            // remaining class if interaction wrapping is on.
            if (isIncludedSuperClassName(superName) && MyPremain.activityFromManifest.contains(className)) {
                baseClasses.add(superName);
                cv = new AnnotationClassVisitor(cv, context, log);
                if (INCLUDE_INTERACTION) {
                    cv = new WrapMethodClassVisitor(cv, context, log);
                }

                // ActivityClassVisitor is built around WrapMethodClassVisitor, so it sees each
                // event before the method wrapper does; ActionClassVisitor, when added, comes
                // before both.
                cv = new ActivityClassVisitor(cv, context, log, true);

                if (isViewAction && INCLUDE_CRASH_TRACE) {
                    cv = new ActionClassVisitor(cv, context, log);// crashTrace
                }
                // EXPAND_FRAMES delivers every stack map frame to the chain in uncompressed form.
                classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                return classWriter.toByteArray();
            } else if (MyPremain.activityFromManifest.contains(className)) {

                cv = new AnnotationClassVisitor(cv, context, log);
                if (INCLUDE_INTERACTION) {
                    cv = new WrapMethodClassVisitor(cv, context, log);
                }
                cv = new ActivityClassVisitor(cv, context, log, true);

                if (isViewAction && INCLUDE_CRASH_TRACE) {
                    cv = new ActionClassVisitor(cv, context, log);// crashTrace
                }
                classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                return classWriter.toByteArray();
            } else if (isViewAction && INCLUDE_CRASH_TRACE) {

                cv = new AnnotationClassVisitor(cv, context, log);
                if (INCLUDE_INTERACTION) {
                    cv = new WrapMethodClassVisitor(cv, context, log);
                }
                // Listener classes that are not manifest activities get InnerActionClassVisitor in
                // place of the activity and action visitors.
                cv = new InnerActionClassVisitor(cv, context, log);
                classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                return classWriter.toByteArray();
            } else if(superName.equals("android/webkit/WebViewClient")&&INCLUDE_WEBVIEW){

                // Only direct subclasses of WebViewClient reach this branch, because the stored
                // superclass name is compared exactly.
                cv = new AnnotationClassVisitor(cv,context,log);
                if (INCLUDE_INTERACTION){
                    cv=new WrapMethodClassVisitor(cv,context,log);
                }
                cv=new WebViewClassVisitor(cv,context,log);
                classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                return classWriter.toByteArray();

            } else if(INCLUDE_INTERACTION){
                // These are built in the reverse order of the other branches, so
                // AnnotationClassVisitor is outermost here and sees each event before
                // WrapMethodClassVisitor.
                cv=new WrapMethodClassVisitor(cv,context,log);
                cv = new AnnotationClassVisitor(cv,context,log);
                // SKIP_FRAMES means no stack map frames reach this chain.
                classReader.accept(cv, ClassReader.SKIP_FRAMES);
                return classWriter.toByteArray();
            }
        }
        // Reached for tagged classes, and for untagged classes that match no branch; when
        // INCLUDE_INTERACTION is off, that includes every class that is neither an activity, a
        // listener nor a WebViewClient subclass.
        return null;
    }
    
    
    /**
     * Makes the same decisions as write, but an exclusion only leaves the chosen chain empty
     * instead of returning null. Every class is still rebuilt through
     * ContextInitializationClassVisitor and AnnotationClassVisitor, so a result is returned unless
     * reading fails.
     */
    public byte[] write2(ClassReader classReader, ClassWriter classWriter, int flag) throws IOException {
        ArrayList<String> whiteList = getWhiteList();
        boolean isViewAction = false;
        boolean isWhiteClass = false;
        String superName = "an unknown class";
        String[] implInterfaces = new String[0];
        context.reset();
        classReader.accept(new PrefilterClassVisitor(context, log), flag);
        superName = context.getSuperClassName();
        implInterfaces = context.getImplInterfaces();
        String className = context.getClassName();
        

        // 获得类所实现的接口
        for (int i = 0; i < implInterfaces.length; i++) {
            if (interfaceClasses.contains(implInterfaces[i])) {
                isViewAction = true;
                break;
            }
        }
        
        // Sets a flag instead of returning, so the agent check below still runs for every class;
        // the first matching prefix ends this series of tests.
        if (className.startsWith("com/hianalytics/android/")) {
            isWhiteClass = true;
        } else if (className.startsWith("com/mato/sdk/")) {
            isWhiteClass = true;
        } else if (className.startsWith("welvilio/")) {
            isWhiteClass = true;
        } else if (className.startsWith("com/welvilio/")) {
            isWhiteClass = true;
        } else if (className.startsWith("android/")) {
        	isWhiteClass = true;
        } else if (className.startsWith("com/google/")) {
        	isWhiteClass = true;
        } else if (className.startsWith("com/networkbench/")) {
        	isWhiteClass = true;
        } else if (className.startsWith("com/blueware/")) {
        	isWhiteClass = true;
        } else if (className.startsWith("com/mato/sdk/")) {
        	isWhiteClass = true;
        } else if (className.startsWith("com/iflytek/")) {
        	isWhiteClass = true;
        } else if (className.equals("com/paic/zhifu/wallet/activity/modules/loginv4/LoginActivityV4")) {
        	isWhiteClass = true;
        }
        
        //白名单
        for (String activity : whiteList) {
            // Matching works as in write: an inner class by its exact outer name, a top-level
            // class by equality or prefix. Inner-class matches are not logged.
            if (className.contains("$")) {
                String majorClassName = className.split("\\$")[0];
                if (activity.equals(majorClassName)) {
                	isWhiteClass = true;
                }
            } else {
                if (className.equals( activity )) {
                    log.error("BRSDK White list " + className);
                    isWhiteClass = true;
                } else if (className.startsWith(activity)) {
                    log.error("BRSDK White list " + className);
                    isWhiteClass = true;
                }
            }
        }
        
        ClassVisitor cv = classWriter;
        //针对agent
        if (WELVILIO_AGENT.equals(className)) {
        	// Unlike write, the agent class gets only AgentClassVistitor in its chain, and the
        	// shared outer visitors below are then added around it.
        	cv = new AgentClassVistitor(cv, context, log);
        	if (CURRENT_WORK_PATH != null && CURRENT_WORK_PATH.length() > 0) {
                new FileLogImpl(CURRENT_WORK_PATH + "/welvilio.txt").info("BRSDK v" + MyPremain.getVersion() + " integration success.");
            } else {
                String path = System.getProperty("user.dir");
                log.info("BRRSP " + path);
                new FileLogImpl(path + "/welvilio.txt").info("BRSDK v" + MyPremain.getVersion() + " integration success.");
            }
        	//检查类是否被插装，以及在白名单中
        } else if (!context.hasTag("Lcom/welvilio/agent/android/instrumentation/Instrumented;") && !isWhiteClass && filter(className)) {
        	
        	//检查是否为ACTIVITY的子类
        	if (isIncludedSuperClassName(superName) && MyPremain.activityFromManifest.contains(className)) {
                // Reached only when the class has no instrumentation tag, is not white-listed and
                // passes filter. The branches that follow mirror write's, in the same order.
                baseClasses.add(superName);
                cv = new AnnotationClassVisitor(cv, context, log);
                if (INCLUDE_INTERACTION) {
                    cv = new WrapMethodClassVisitor(cv, context, log);
                }
                cv = new ActivityClassVisitor(cv, context, log, true);
                if (isViewAction && INCLUDE_CRASH_TRACE) { //为了获取上下文提供有用的Action信息
                    cv = new ActionClassVisitor(cv, context, log);
                }
            } else if (MyPremain.activityFromManifest.contains(className)) { //检查清单中的activity是否包含该类
            	cv = new AnnotationClassVisitor(cv, context, log);
            	if (INCLUDE_INTERACTION) {
                    cv = new WrapMethodClassVisitor(cv, context, log);
                }
                cv = new ActivityClassVisitor(cv, context, log, true);
                if (isViewAction && INCLUDE_CRASH_TRACE) { //为了获取上下文提供有用的Action信息
                    cv = new ActionClassVisitor(cv, context, log);
                }
            } else if (isViewAction && INCLUDE_CRASH_TRACE) {
            	cv = new AnnotationClassVisitor(cv, context, log);
            	if (INCLUDE_INTERACTION) {
                    cv = new WrapMethodClassVisitor(cv, context, log);
                }
            	cv = new InnerActionClassVisitor(cv, context, log);
			} else if(INCLUDE_WEBVIEW && superName.equals("android/webkit/WebViewClient")){
				cv = new AnnotationClassVisitor(cv,context,log);
                if (INCLUDE_INTERACTION){
                    cv=new WrapMethodClassVisitor(cv,context,log);
                }
                cv=new WebViewClassVisitor(cv,context,log);
			} else if (INCLUDE_INTERACTION) {
                // This uses the same reversed order as write's last branch. When
                // INCLUDE_INTERACTION is off and no earlier branch matches, cv stays the bare
                // writer and only the two visitors below are applied.
                cv=new WrapMethodClassVisitor(cv,context,log);
                cv = new AnnotationClassVisitor(cv,context,log);
            }
        }
        // Because they are added last, these two are outermost: ContextInitializationClassVisitor
        // sees every event first, then AnnotationClassVisitor, then the chain chosen above. In any
        // branch that already added one, the class therefore passes through AnnotationClassVisitor
        // twice.
        cv = new AnnotationClassVisitor(cv,context,log);
        cv = new ContextInitializationClassVisitor(cv,context);
        // Reading with SKIP_FRAMES drops stack map frames for every class read here, including the
        // agent and activity classes that write reads with EXPAND_FRAMES.
        classReader.accept(cv, ClassReader.SKIP_FRAMES);
        return classWriter.toByteArray();
    }
    
    /**
     * Returns false for six package prefixes and true otherwise; for example, android/app/X gives
     * false and com/example/Y gives true.
     */
    private boolean filter(String className) {
    	
    	//白名单
        if (className.startsWith("android/")) {
            return false;
        }
        if (className.startsWith("com/google/")) {
            return false;
        }
        if (className.startsWith("welvilio/")) {
            return false;
        }
        if (className.startsWith("com/welvilio/")) {
            return false;
        }
        if (className.startsWith("com/blueware/")) {
            return false;
        }
        if (className.startsWith("com/networkbench/")) {
            return false;
        }
        
        return true;
    }

    /**
     * Compares only the direct superclass, so a class extending a project's own base activity
     * gives false even if that base extends android/app/Activity. A null name is logged to the
     * static log and gives false on the first loop pass, since the list is never empty.
     */
    private static boolean isIncludedSuperClassName( String packageName) {
        for (String name : activityClasses) {
            if (packageName == null) {
                log.error("the name of packageName is null");
                return false;
            }

            if (packageName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-read on every write and write2 call, from SDKConfig.properties in the folder holding the
     * jar or directory that contains MyMain. Any failure, such as a location that cannot be
     * resolved, is printed, and the entries collected so far are returned, possibly none.
     */
    private static ArrayList<String> getWhiteList() {
        ArrayList<String> result = new ArrayList<String>();

        String jarFilePathTmp = null;
        try {
            // Going through toURI decodes escaped characters in the location, such as %20 for a
            // space, before the path is used as a file name.
            jarFilePathTmp = MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().toString();

            File temp = new File(jarFilePathTmp);

            // getParent yields the folder that contains the jar, so the config file is expected to
            // sit next to it.
            String configPath = temp.getParent() + File.separator + "SDKConfig.properties";
            File configFile = new File(configPath);
            // When the file exists, only its white_list key counts, even if that key is absent;
            // the system property is read only when the file is missing.
            if (configFile.exists()) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(configFile))) {
                    Properties p = new Properties();
                    p.load(in);

                    // Dots become slashes to match internal names; for example, "com.a.Main;
                    // com.b" gives [com/a/Main, com/b]. Empty pieces and an empty value are
                    // dropped.
                    if (p.containsKey("white_list")) {
                        String whiteList = p.getProperty("white_list").trim();
                        if (whiteList.contains(";")) {
                            String[] activities = whiteList.split(";");
                            for (String activity : activities) {
                                activity = activity.trim();
                                if (activity.length() > 0) {
                                    result.add(activity.replace(".", "/"));
                                }
                            }
                        } else if (whiteList.length() > 0) {
                            result.add(whiteList.replace(".", "/"));
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                result = getWhiteListFromSystem();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the white-list system property, splits it on semicolons and turns dots into slashes.
     * Pieces containing # are dropped, so "com.a.X; #com.b" gives [com/a/X]. A value with no
     * semicolon is used without trimming.
     */
    public static ArrayList<String> getWhiteListFromSystem() {
        ArrayList<String> result = new ArrayList<String>();
        String whiteList = System.getProperty("welvilio_white_list");
        if (whiteList != null) {
            if (whiteList.contains(";")) {
                String[] activities = whiteList.split(";");
                for (String activity : activities) {
                    activity = activity.trim();
                    if (activity.length() > 0 && !activity.contains("#")) {
                        result.add(activity.replace(".", "/"));
                    }
                }
            } else {
                if (whiteList.length() > 0 && !whiteList.contains("#")) {
                    result.add(whiteList.replace(".", "/"));
                }
            }
        }
        return result;
    }
}
