package com.welvilio.compile;

import com.welvilio.objectweb.asm.ClassReader;
import com.welvilio.objectweb.asm.tree.AbstractInsnNode;
import com.welvilio.objectweb.asm.tree.AnnotationNode;
import com.welvilio.objectweb.asm.tree.ClassNode;
import com.welvilio.objectweb.asm.tree.LdcInsnNode;
import com.welvilio.objectweb.asm.tree.MethodInsnNode;
import com.welvilio.objectweb.asm.tree.MethodNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/** Reads fixture classes and rewritten bytes back for the tests. */
final class Classes {

    static final String ACTIVITY_INFO = "com/welvilio/agent/android/harvest/ActivityInfo";

    static byte[] bytes(String internalName) throws IOException {
        InputStream in = Classes.class.getResourceAsStream("/" + internalName + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemberSignature.copyStream(in, out, 0, false);
        in.close();
        return out.toByteArray();
    }

    static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /** "owner.name" of each call in the first method of that name, and the Class constants it loads. */
    static List<String> calls(byte[] bytes, String methodName) {
        List<String> calls = new ArrayList<String>();
        for (MethodNode method : node(bytes).methods) {
            if (method.name.equals(methodName)) {
                for (AbstractInsnNode insn : method.instructions.toArray()) {
                    if (insn instanceof MethodInsnNode) {
                        calls.add(((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name);
                    } else if (insn instanceof LdcInsnNode) {
                        calls.add(String.valueOf(((LdcInsnNode) insn).cst));
                    }
                }
                return calls;
            }
        }
        return calls;
    }

    static AnnotationNode annotation(byte[] bytes, String desc) {
        ClassNode node = node(bytes);
        List<AnnotationNode> all = new ArrayList<AnnotationNode>();
        if (node.visibleAnnotations != null) {
            all.addAll(node.visibleAnnotations);
        }
        if (node.invisibleAnnotations != null) {
            all.addAll(node.invisibleAnnotations);
        }
        for (AnnotationNode annotation : all) {
            if (annotation.desc.equals(desc)) {
                return annotation;
            }
        }
        return null;
    }

    /** A project holding AndroidManifest.xml under layout ("" for Ant, "src/main" for Gradle). */
    static File project(File dir, String layout, String packageName, String... activities) throws IOException {
        StringBuilder xml = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\">\n  <application>\n");
        for (String activity : activities) {
            xml.append("    <activity android:name=\"").append(activity).append("\"/>\n");
        }
        xml.append("  </application>\n</manifest>\n");
        File manifest = new File(new File(dir, layout), "AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), xml.toString().getBytes("UTF-8"));
        return dir;
    }

    /** Writes a jar of the named fixture classes. */
    static File jar(File jar, String... internalNames) throws IOException {
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        for (String name : internalNames) {
            out.putNextEntry(new JarEntry(name + ".class"));
            out.write(bytes(name));
        }
        out.close();
        return jar;
    }

    static byte[] entry(File jar, String internalName) throws IOException {
        JarFile file = new JarFile(jar);
        try {
            InputStream in = file.getInputStream(file.getEntry(internalName + ".class"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MemberSignature.copyStream(in, out, 0, false);
            return out.toByteArray();
        } finally {
            file.close();
        }
    }

    static boolean instrumented(byte[] bytes) {
        return annotation(bytes, "Lcom/welvilio/agent/android/instrumentation/Instrumented;") != null;
    }
}
