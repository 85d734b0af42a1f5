package com.welvilio.compile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welvilio.compile.Classes.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MyPremainTest {

    private static final String PROCESS_CLASS = MyPremain.getClassInvokerPath("com/android/dx/command/dexer/Main", "processClass");
    private static final String START = MyPremain.getClassInvokerPath("java/lang/ProcessBuilder", "start");

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final List<Object> transformers = new ArrayList<Object>();

    @BeforeClass
    public static void startAgent() {
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(MyPremainTest.class.getClassLoader(),
                new Class<?>[] {Instrumentation.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("addTransformer")) {
                            transformers.add(args[0]);
                        }
                        return null;
                    }
                });
        MyPremain.premain("debug=true", inst);
    }

    /** Calls the handler the way injected code does. */
    private static Object dispatch(String key, Object... args) throws Throwable {
        return ((InvocationHandler) System.getProperties().get(MyPremain.HANDLER_KEY)).invoke(key, null, args);
    }

    private static File activityProject() throws Exception {
        File project = Classes.project(tmp.newFolder(), "", "fixture", ".MainActivity");
        MyPremain.collectProjectClasses(project.getPath(), MyPremain.getLog());
        return project;
    }

    @Test
    public void processClassHookReplacesTheBytesWithTheHandlersResult() throws Throwable {
        activityProject();
        // the dx hook applied to a class of processClass's shape, run for real
        byte[] hooked = ((ClassFileTransformer) transformers.get(0)).transform(null, "com/android/dx/command/dexer/Main", null, null,
                bytes("fixture/DexerHost"));
        Class<?> host = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define(byte[] b) {
                return defineClass("fixture.DexerHost", b, 0, b.length);
            }
        }.define(hooked);
        Object dexer = host.getConstructor().newInstance();
        byte[] result = (byte[]) host.getMethod("processClass", String.class, byte[].class)
                .invoke(dexer, "fixture/MainActivity.class", bytes("fixture/MainActivity"));
        assertTrue(Classes.instrumented(result));
    }

    @Test
    public void aaptCrunchSetsTheResourceProject() throws Throwable {
        MyPremain.hookedPaths.add("/old/classes.jar");
        dispatch(START, Arrays.asList("/sdk/aapt", "crunch", "-S", "C:\\work\\app\\res", "-C", "bin/res"));
        assertEquals("C:/work/app", MyPremain.resourceProjectPath);
        assertTrue(MyPremain.hookedPaths.isEmpty());
        MyPremain.resourceProjectPath = null;
    }

    @Test
    public void gradleDxCommandRewritesTheInputJarOnce() throws Throwable {
        activityProject();
        File jar = Classes.jar(new File(tmp.getRoot(), "app/build/intermediates/classes.jar"), "fixture/MainActivity");
        byte[] original = Files.readAllBytes(jar.toPath());
        List<String> command = Arrays.asList("java", "-cp", "/sdk/lib/dx.jar", "com.android.dx.command.Main",
                "--dex", "--output", "/out", jar.getPath());
        // without WelvilioGradleEnable a dx command is left alone
        assertNull(dispatch(START, command));
        assertFalse(Classes.instrumented(Classes.entry(jar, "fixture/MainActivity")));

        System.setProperty("WelvilioGradleEnable", "true");
        try {
            dispatch(START, command);
            assertTrue(Classes.instrumented(Classes.entry(jar, "fixture/MainActivity")));

            Files.write(jar.toPath(), original);
            dispatch(START, command);
            assertArrayEquals(original, Files.readAllBytes(jar.toPath()));
        } finally {
            System.clearProperty("WelvilioGradleEnable");
            MyPremain.hookedPaths.clear();
        }
    }

    @Test
    public void projectFilterRewritesOnlyTheResourceProject() throws Throwable {
        File project = activityProject();
        byte[] activity = bytes("fixture/MainActivity");
        MyPremain.projectFilter = "on";
        System.setProperty("Welvilio_ProjectPath", project.getPath());
        try {
            MyPremain.resourceProjectPath = "/another/app";
            assertSame(activity, dispatch(PROCESS_CLASS, "MainActivity.class", activity));

            MyPremain.resourceProjectPath = project.getPath().replace("\\", "/");
            assertTrue(Classes.instrumented((byte[]) dispatch(PROCESS_CLASS, "MainActivity.class", activity)));
            assertEquals(project.getPath(), MyPremain.previousProjectPath);
        } finally {
            MyPremain.projectFilter = null;
            MyPremain.resourceProjectPath = null;
            System.clearProperty("Welvilio_ProjectPath");
        }
    }

    @Test
    public void manifestsOfBothLayoutsNameTheActivities() throws Exception {
        File ant = Classes.project(tmp.newFolder(), "", "com.a", ".Main", "Second", "com.b.Third");
        File library = Classes.project(tmp.newFolder(), "src/main", "com.lib", ".LibActivity");
        MyPremain.projectClasses.clear();
        MyPremain.collectProjectClasses(ant.getPath(), MyPremain.getLog());
        System.setProperty("Welvilio_ProjectLibraryPath", " ;" + library.getPath());
        try {
            MyPremain.collectLibraryClasses(ant.getPath(), MyPremain.getLog());
        } finally {
            System.clearProperty("Welvilio_ProjectLibraryPath");
        }
        List<String> expected = Arrays.asList("com/a/Main", "com/a/Second", "com/b/Third", "com/lib/LibActivity");
        assertEquals(expected, MyPremain.projectClasses);
        assertTrue(MyPremain.targetClasses.containsAll(expected));
        assertEquals(ant.getPath(), MyPremain.previousProjectPath);
    }

    @Test
    public void dxCommandLineReadersTakeTheInputsAfterTheOutput() {
        String separate = "java, -cp, /sdk/lib/dx.jar, com.android.dx.command.Main, --dex, --output, /out.jar, /p/classes, /p/a.jar";
        assertEquals("/p/a.jar", MyPremain.getProjectJarsPathFromDxCommandLine(separate));
        assertEquals("/p/a.jar", MyPremain.getProjectMultiDexPathFromDxCommandLine(separate));
        assertEquals("/p/classes", MyPremain.getProjectClassesPathFromDxCommandLine(separate));

        String joined = "dx, --dex, --output=/out, /p/b.jar";
        assertEquals("/p/b.jar", MyPremain.getProjectJarsPathFromDxCommandLine(joined));
        assertNull(MyPremain.getProjectClassesPathFromDxCommandLine(joined));
        assertNull(MyPremain.getProjectJarsPathFromDxCommandLine("dx, --dex, /p/c.jar"));
    }

    @Test
    public void dispatcherSkipsUnknownKeysAndDisabledGradleRuns() throws Throwable {
        assertNull(dispatch("no/such/Class.method", "x"));
        System.setProperty("WelvilioGradleEnable", "false");
        try {
            assertNull(dispatch(PROCESS_CLASS, "MainActivity.class", bytes("fixture/MainActivity")));
        } finally {
            System.clearProperty("WelvilioGradleEnable");
        }
    }
}
