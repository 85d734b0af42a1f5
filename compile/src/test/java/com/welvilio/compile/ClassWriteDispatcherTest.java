package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassReader;
import com.welvilio.objectweb.asm.ClassWriter;
import com.welvilio.objectweb.asm.commons.ClassRemapper;
import com.welvilio.objectweb.asm.commons.SimpleRemapper;
import com.welvilio.objectweb.asm.tree.AnnotationNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welvilio.compile.Classes.ACTIVITY_INFO;
import static com.welvilio.compile.Classes.bytes;
import static com.welvilio.compile.Classes.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClassWriteDispatcherTest {

    private static final Logger LOG = MyPremain.getLog();
    private static final String CRASH_TRAIL = "com/welvilio/agent/android/harvest/crash/CrashTrail";
    private static final String WEBVIEW = "com/welvilio/agent/android/instrumentation/WebViewInstrumentation";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] rewrite(byte[] bytes) {
        return new ClassWriteDispatcher(LOG).visitClassBytes(bytes);
    }

    private static byte[] rewrite(String internalName) throws Exception {
        return rewrite(bytes(internalName));
    }

    /** The calls of a method that are not JDK calls, in order. */
    private static List<String> sdkCalls(byte[] bytes, String method) {
        List<String> calls = new ArrayList<String>();
        for (String call : calls(bytes, method)) {
            if (!call.startsWith("java/lang/")) {
                calls.add(call);
            }
        }
        return calls;
    }

    private static byte[] renamed(String internalName, String newName) throws Exception {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes(internalName)).accept(new ClassRemapper(writer, new SimpleRemapper(internalName, newName)), 0);
        return writer.toByteArray();
    }

    private static void setFlags(boolean interact, boolean crash, boolean webview) {
        ClassWriteDispatcher.enableDefaultTransform = interact;
        ClassWriteDispatcher.enableListenerInstrumentation = crash;
        ClassWriteDispatcher.enableWebViewClientHook = webview;
    }

    @Test
    public void agentClassGetsTheClassRewriterAnnotation() throws Exception {
        AnnotationNode annotation = Classes.annotation(rewrite("com/welvilio/agent/android/Agent"),
                "Lcom/welvilio/agent/android/instrumentation/ClassRewriter;");
        assertEquals(Arrays.<Object>asList("version", MyPremain.getVersion(), "interact", true, "crash", true, "webview", true),
                annotation.values);
    }

    @Test
    public void manifestActivityGetsLifecycleCallsOverridesAndTag() throws Exception {
        MyPremain.collectProjectClasses(Classes.project(tmp.newFolder(), "", "fixture", ".MainActivity").getPath(), LOG);
        byte[] result = rewrite("fixture/MainActivity");

        String activity = "android/app/Activity";
        assertEquals(Arrays.asList(ACTIVITY_INFO + ".startTraceActivity", activity + ".onCreate", ACTIVITY_INFO + ".endTraceActivity"),
                sdkCalls(result, "onCreate"));
        assertEquals(Arrays.asList(ACTIVITY_INFO + ".onStartTrace", activity + ".onStart", ACTIVITY_INFO + ".endStartTrace"),
                sdkCalls(result, "onStart"));
        assertTrue(calls(result, "onStart").contains("java/lang/Class.getSimpleName"));
        assertEquals(Arrays.asList(ACTIVITY_INFO + ".resumeActivity", activity + ".onResume", ACTIVITY_INFO + ".endResumeTrace"),
                sdkCalls(result, "onResume"));
        assertEquals(Arrays.asList(ACTIVITY_INFO + ".pauseActivity", activity + ".onPause"), sdkCalls(result, "onPause"));
        assertEquals(Arrays.asList(activity + ".finish", ACTIVITY_INFO + ".finishActivity"), sdkCalls(result, "finish"));
        // onStop is not declared: the generated override calls super, then stopActivity
        assertEquals(Arrays.asList(activity + ".onStop", ACTIVITY_INFO + ".stopActivity"), sdkCalls(result, "onStop"));

        assertTrue(Classes.instrumented(result));
        assertNull(rewrite(result));
    }

    @Test
    public void listenersWebViewClientsAndWebViewCallsAreHooked() throws Exception {
        assertEquals(Arrays.asList(CRASH_TRAIL + ".getInstance", "Lfixture/Screen;", CRASH_TRAIL + ".onClickEventEnter"),
                calls(rewrite("fixture/Screen$1"), "onClick"));
        assertEquals(Arrays.asList("Lfixture/PageClient;", WEBVIEW + ".webViewPageFinished"),
                calls(rewrite("fixture/PageClient"), "onPageFinished"));
        List<String> attach = calls(rewrite("fixture/WebCaller"), "attach");
        assertTrue(attach.toString(), attach.contains(WEBVIEW + ".setWebViewClient"));
    }

    @Test
    public void excludedPackagesWhiteListsAndConfigFlagsChangeTheOutcome() throws Exception {
        assertNull(rewrite(renamed("fixture/Screen$1", "com/google/Screen$1")));

        System.setProperty("welvilio_white_list", " fixture.Screen ;#fixture/PageClient");
        File config = new File(new File(MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(),
                "SDKConfig.properties");
        try {
            assertNull(rewrite("fixture/Screen$1"));
            assertNotNull(rewrite("fixture/PageClient"));

            // a config file beside the jar wins over the system property
            Files.write(config.toPath(), "white_list=fixture/WebCaller;fixture/Plain\n".getBytes("UTF-8"));
            assertNull(rewrite("fixture/WebCaller"));
            assertNotNull(rewrite("fixture/Screen$1"));

            // an empty white_list, in the file or in the property, names no class
            Files.write(config.toPath(), "white_list=\n".getBytes("UTF-8"));
            assertNotNull(rewrite("fixture/WebCaller"));
            config.delete();
            System.setProperty("welvilio_white_list", "");
            assertNotNull(rewrite("fixture/WebCaller"));
        } finally {
            System.clearProperty("welvilio_white_list");
            config.delete();
        }

        MyPremain.collectProjectClasses(Classes.project(tmp.newFolder(), "", "fixture", "MainActivity").getPath(), LOG);
        File flags = tmp.newFile("SDKConfig.properties");
        Files.write(flags.toPath(), "interact=false\ncrash=false\nwebview=false\n".getBytes("UTF-8"));
        try {
            MemberSignature.loadConfig(flags.getPath());
            assertNull(rewrite("fixture/Screen$1"));
            assertNull(rewrite("fixture/PageClient"));
            byte[] activity = rewrite("fixture/MainActivity");
            assertEquals(Arrays.asList("android/app/Activity.onCreate"), sdkCalls(activity, "onCreate"));
            assertEquals(Arrays.asList(ACTIVITY_INFO + ".resumeActivity", "android/app/Activity.onResume"), sdkCalls(activity, "onResume"));
        } finally {
            setFlags(true, true, true);
        }
    }

    @Test
    public void streamPathAlwaysReturnsBytes() throws Exception {
        byte[] excluded = renamed("fixture/Plain", "android/Plain");
        assertNull(rewrite(excluded));
        byte[] result = new ClassWriteDispatcher(LOG).visitClassBytes(new ByteArrayInputStream(excluded));
        assertEquals("android/Plain", Classes.node(result).name);
        assertFalse(Classes.instrumented(result));
    }
}
