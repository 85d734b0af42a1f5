package com.welvilio.compile.lifecycle;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Injects a resumeActivity call at method entry. When tracing is on, it also adds an
 * endResumeTrace call before every return or throw.
 */
final class ResumeAdviceAdapter extends AdviceAdapter {
    private LifecycleClassVisitor owner;

    protected ResumeAdviceAdapter(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
        this.owner = owner;
        this.mv = mv;
    }

    @Override
    protected final void onMethodEnter() {
        // Internal names use slashes and the runtime receives dotted names, so "a/b/Main" becomes
        // "a.b.Main".
        String dottedName = owner.internalName.replace("/", ".");
        String dottedSuperName = owner.superName.replace("/", ".");
        // Arguments are pushed in parameter order: class name first, then super name.
        mv.visitLdcInsn(dottedName);
        mv.visitLdcInsn(dottedSuperName);
        mv.visitMethodInsn(INVOKESTATIC,
                "com/welvilio/agent/android/harvest/ActivityInfo",
                "resumeActivity",
                "(Ljava/lang/String;Ljava/lang/String;)V",
                false);
    }

    @Override
    protected final void onMethodExit(int opcode) {
        if (owner.traceEnabled) {
            String dottedName = owner.internalName.replace("/", ".");
            mv.visitLdcInsn(dottedName);
            mv.visitMethodInsn(INVOKESTATIC,
                    "com/welvilio/agent/android/harvest/ActivityInfo",
                    "endResumeTrace",
                    "(Ljava/lang/String;)V",
                    false);
        }
    }
}
