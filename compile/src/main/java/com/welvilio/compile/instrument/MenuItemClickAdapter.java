/*
 * Inserts a call to CrashTrail.getInstance().onMenuItemClickEnter(item, this) at the start of
 * onMenuItemClick(MenuItem) and leaves the method's boolean result untouched.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class MenuItemClickAdapter extends AdviceAdapter {

    protected MenuItemClickAdapter(EventClassAdapter eventClassAdapter, MethodVisitor mv, int access, String name,
            String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
    }

    @Override
    protected final void onMethodEnter() {

        mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance",
                "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
        // Slot 1 is the MenuItem, passed as an Object because the hook's descriptor takes (Object,
        // Object). Slot 0 follows as the second argument.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);

    }

}
