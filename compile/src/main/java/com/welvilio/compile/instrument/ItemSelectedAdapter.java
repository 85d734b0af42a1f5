/*
 * Inserts a call to CrashTrail.getInstance().onItemSelectedEnter(view, int, this) at the start of
 * an onItemSelected body that EventClassAdapter selected.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class ItemSelectedAdapter extends AdviceAdapter {

    protected ItemSelectedAdapter(EventClassAdapter eventClassAdapter, MethodVisitor mv, int access, String name,
            String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {
        mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance",
                "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
        // In the (AdapterView, View, int, long) layout, slot 2 holds the View and slot 3 the int.
        // The AdapterView in slot 1 and the long in slots 4 and 5 are not passed.
        mv.visitVarInsn(ALOAD, 2);
        mv.visitVarInsn(ILOAD, 3);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
    }
}
