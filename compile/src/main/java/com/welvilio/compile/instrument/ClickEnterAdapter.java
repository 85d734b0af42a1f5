/*
 * Inserts a call to CrashTrail.getInstance().onClickEventEnter(view, this) at the start of an
 * onClick(View) body that EventClassAdapter selected.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class ClickEnterAdapter extends AdviceAdapter {

    protected ClickEnterAdapter(EventClassAdapter eventClassAdapter, MethodVisitor mv, int access, String name,
            String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {
        mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance",
                "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
        // The singleton is pushed first and becomes the receiver of the virtual call. Slot 1 holds
        // the View parameter and slot 0 the object whose method runs, which matches the (View,
        // Object) descriptor.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
    }
}
