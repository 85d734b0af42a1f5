package com.welvilio.compile.lifecycle;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.ClassWriteDispatcher;
import com.welvilio.compile.MyPremain;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.AnnotationVisitor;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * Strips existing marker annotations and adds a ClassRewriter annotation recording the tool
 * version and feature flags. Methods pass through unchanged.
 */
public final class ClassRewriterVisitor extends ClassVisitor {
    private ClassContext classInfo;

    public ClassRewriterVisitor(ClassVisitor cv, ClassContext classInfo, Logger logger) {
        super(Opcodes.ASM5, cv);
        this.classInfo = classInfo;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String interfaces[]) {
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public final AnnotationVisitor visitAnnotation(String s, boolean flag) {
        AnnotationVisitor annotationvisitor = null;
        if (cv != null) {
            // Dropping these keeps the class from carrying a second ClassRewriter annotation once
            // visitEnd adds one. Returning null makes ASM skip the annotation's values.
            if ("Lcom/welvilio/agent/android/instrumentation/ClassRewriter;".equals(s) || "Lcom/welvilio/agent/android/instrumentation/Instrumented;".equals(s)) {
                return null;
            }
            annotationvisitor = cv.visitAnnotation(s, flag);
        }
        return annotationvisitor;
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
        // The true flag makes the annotation visible at runtime, so reflection can read the
        // version and the interact, crash and webview flags.
        AnnotationVisitor annotationvisitor = cv.visitAnnotation("Lcom/welvilio/agent/android/instrumentation/ClassRewriter;", true);
        annotationvisitor.visit("version", MyPremain.getVersion());
        annotationvisitor.visit("interact", ClassWriteDispatcher.enableDefaultTransform);
        annotationvisitor.visit("crash", ClassWriteDispatcher.enableListenerInstrumentation);
        annotationvisitor.visit("webview", ClassWriteDispatcher.enableWebViewClientHook);
        // Records on the shared context that this class was rewritten.
        classInfo.markModified();
    }

    @Override
    public final MethodVisitor visitMethod(int i, String s, String s1, String s2, String as[]) {
        MethodVisitor methodvisitor = cv.visitMethod(i, s, s1, s2, as);
        return methodvisitor;
    }
}
