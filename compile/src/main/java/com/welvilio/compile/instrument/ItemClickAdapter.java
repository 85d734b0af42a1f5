/*
 * Inserts a call to CrashTrail.getInstance().onItemClickEnter(view, int, this) at the start of an
 * onItemClick body that EventClassAdapter selected.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class ItemClickAdapter extends AdviceAdapter {

    protected ItemClickAdapter(EventClassAdapter eventClassAdapter, MethodVisitor mv, int access, String name,
            String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {
        mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance",
                "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
        // Slots follow the (AdapterView, View, int, long) descriptor: slot 1 is the AdapterView, 2
        // the View, 3 the int, and 4 and 5 the long. Only slots 2 and 3 are passed, followed by
        // this.
        mv.visitVarInsn(ALOAD, 2);
        mv.visitVarInsn(ILOAD, 3);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
    }
}
