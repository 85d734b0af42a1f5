package com.welvilio.compile.lifecycle;

import com.welvilio.compile.instrument.LifecycleClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Adds a no-argument stopActivity call at method entry. The owner is not kept, and nothing is
 * added on exit.
 */
final class ActivityStopAdviceAdapter extends AdviceAdapter {
    protected ActivityStopAdviceAdapter(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
        this.mv = mv;
    }

    @Override
    protected final void onMethodEnter() {

        mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "stopActivity", "()V", false);
    }

    @Override
    protected final void onMethodExit(int i) {

    }
}
