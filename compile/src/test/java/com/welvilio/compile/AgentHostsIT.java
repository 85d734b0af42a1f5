package com.welvilio.compile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import static com.welvilio.compile.Classes.bytes;
import static com.welvilio.compile.Classes.entry;
import static com.welvilio.compile.Classes.instrumented;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the packaged agent in JVMs of its hosts: dx, the Ant task stand-ins, a Gradle-style dx
 * launch and the Maven plugin's DexMojo.
 */
public class AgentHostsIT {

    private static final String AGENT = "-javaagent:" + System.getProperty("agent.jar");
    private static final String DX = System.getProperty("dx.jar");
    private static final String STUBS = System.getProperty("stubs.jar");
    private static final String ACTIVITY_INFO = "Lcom/welvilio/agent/android/harvest/ActivityInfo;";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs java with these arguments and returns what it printed; it must exit with 0. */
    private static String java(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemberSignature.copyStream(process.getInputStream(), out, 0, false);
        String output = out.toString("UTF-8");
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static File classes(File dir, String... internalNames) throws Exception {
        for (String name : internalNames) {
            File file = new File(dir, name + ".class");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes(name));
        }
        return dir;
    }

    private static boolean dexNames(byte[] dex, String descriptor) throws Exception {
        return new String(dex, "ISO-8859-1").contains(descriptor);
    }

    private static byte[] dexInJar(File jar) throws Exception {
        ZipFile zip = new ZipFile(jar);
        try {
            InputStream in = zip.getInputStream(zip.getEntry("classes.dex"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MemberSignature.copyStream(in, out, 0, false);
            return out.toByteArray();
        } finally {
            zip.close();
        }
    }

    private File project(String name) throws Exception {
        return Classes.project(tmp.newFolder(name), "", "fixture", ".MainActivity");
    }

    @Test
    public void dxInTheSameJvmDexesTheRewrittenActivity() throws Exception {
        File project = project("app");
        File dir = classes(new File(project, "bin/classes"), "fixture/MainActivity");
        File dex = new File(project, "bin/classes.dex");
        java(AGENT, "-DWelvilio_ProjectPath=" + project, "-cp", DX, "com.android.dx.command.Main", "--dex", "--output=" + dex, dir.getPath());
        assertTrue(dexNames(Files.readAllBytes(dex.toPath()), ACTIVITY_INFO));

        // a class with nothing to rewrite is dexed as it came
        File plain = classes(tmp.newFolder("plain"), "fixture/Plain");
        File with = new File(project, "with.dex");
        File without = new File(project, "without.dex");
        java(AGENT, "-DWelvilio_ProjectPath=" + project, "-cp", DX, "com.android.dx.command.Main", "--dex", "--output=" + with, plain.getPath());
        java("-cp", DX, "com.android.dx.command.Main", "--dex", "--output=" + without, plain.getPath());
        assertArrayEquals(Files.readAllBytes(without.toPath()), Files.readAllBytes(with.toPath()));
    }

    @Test
    public void antPreDexLibrariesRewritesBinAndObfuscatedJarsAndDexesRewrittenCopies() throws Exception {
        File project = project("ant");
        File bin = new File(project, "bin");
        File library = Classes.jar(new File(bin, "libs/lib.jar"), "fixture/MainActivity");
        File obfuscated = Classes.jar(new File(project, "proguard/obfuscated.jar"), "fixture/MainActivity");
        java(AGENT, "-DWelvilio_ProjectPath=" + project, "-cp", STUBS + File.pathSeparator + DX, "com.android.ant.DexExecTask",
                bin.getPath(), library.getPath(), obfuscated.getPath());

        assertTrue(instrumented(entry(library, "fixture/MainActivity")));
        assertTrue(instrumented(entry(obfuscated, "fixture/MainActivity")));
        File copy = null;
        for (File file : new File(bin, "dexedLibs").listFiles()) {
            if (file.getName().matches("obfuscated-?\\d+\\.jar")) {
                copy = file;
            }
        }
        assertNotNull(copy);
        assertTrue(instrumented(entry(copy, "fixture/MainActivity")));
        assertTrue(dexNames(dexInJar(new File(bin, "dexedLibs/obfuscated.jar")), ACTIVITY_INFO));
    }

    @Test
    public void multiDexRunDxRewritesBinJarsFullyAndOnlyTheAgentElsewhere() throws Exception {
        File project = project("multidex");
        File app = Classes.jar(new File(project, "bin/app.jar"), "fixture/MainActivity");
        File sdk = Classes.jar(new File(project, "sdk/agent.jar"), "com/welvilio/agent/android/Agent", "fixture/WebCaller");
        File out = new File(project, "bin/dex");
        java(AGENT, "-DWelvilio_ProjectPath=" + project, "-cp", STUBS + File.pathSeparator + DX, "com.android.ant.DexExecTask",
                "--multi-dex", out.getPath(), app.getPath(), sdk.getPath());

        assertTrue(instrumented(entry(app, "fixture/MainActivity")));
        // the version comes from the agent jar's manifest
        assertEquals(System.getProperty("project.version"), Classes.annotation(entry(sdk, "com/welvilio/agent/android/Agent"),
                "Lcom/welvilio/agent/android/instrumentation/ClassRewriter;").values.get(1));
        assertArrayEquals(bytes("fixture/WebCaller"), entry(sdk, "fixture/WebCaller"));
        assertTrue(new File(out, "classes.dex").isFile());
    }

    @Test
    public void gradleStyleDxLaunchRewritesTheInputJarBeforeDxRuns() throws Exception {
        File project = Classes.project(tmp.newFolder("gradle"), "src/main", "fixture", ".MainActivity");
        File dx = new File(tmp.getRoot(), "sdk/build-tools/lib/dx.jar");
        dx.getParentFile().mkdirs();
        Files.copy(new File(DX).toPath(), dx.toPath());
        File jar = Classes.jar(new File(project, "build/intermediates/classes/classes.jar"), "fixture/MainActivity");
        File dex = new File(project, "build/intermediates/dex/classes.dex");
        dex.getParentFile().mkdirs();
        java(AGENT, "-DWelvilioGradleEnable=true", "-DWelvilio_ProjectPath=" + project, "-cp", STUBS,
                "com.welvilio.stubs.GradleDexLaunch", dx.getPath(), dex.getPath(), jar.getPath());

        assertTrue(instrumented(entry(jar, "fixture/MainActivity")));
        assertTrue(dexNames(Files.readAllBytes(dex.toPath()), ACTIVITY_INFO));
    }

    @Test
    public void dexMojoRunDexBeginsWithTheDispatchUnderItsKey() throws Exception {
        StringBuilder classpath = new StringBuilder();
        for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
            // the program itself comes from the agent jar
            if (!new File(entry).getPath().endsWith(File.separator + "target" + File.separator + "classes")) {
                classpath.append(entry).append(File.pathSeparator);
            }
        }
        String output = java(AGENT, "-cp", classpath.toString(), "fixture.DexMojoHost");
        assertTrue(output, output.contains("Unknown invocation type: "
                + MyPremain.getClassInvokerPath("com/jayway/maven/plugins/android/phase08preparepackage/DexMojo", "runDex")));
    }
}
