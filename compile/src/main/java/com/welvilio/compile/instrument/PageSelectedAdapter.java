/*
 * Inserts a call to CrashTrail.getInstance().onPageSelectedEnter(int, this) at the start of an
 * onPageSelected(int) body.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class PageSelectedAdapter extends AdviceAdapter {

    protected PageSelectedAdapter(EventClassAdapter eventClassAdapter, MethodVisitor mv, int access, String name,
            String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {
        mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance",
                "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
        // ILOAD is used because slot 1 holds the int parameter. The getInstance result already on
        // the stack becomes the receiver of the virtual call, and slot 0 supplies the Object
        // argument.
        mv.visitVarInsn(ILOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
    }
}
