package com.welvilio.compile.lifecycle;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Brackets the method with start and end calls carrying the fragment's activity, the fragment and
 * the method's boolean argument.
 */
final class FragmentVisibleHintAdviceAdapter extends AdviceAdapter {
    private LifecycleClassVisitor owner;

    FragmentVisibleHintAdviceAdapter(LifecycleClassVisitor owner,
                                     MethodVisitor mv,
                                     int access,
                                     String name,
                                     String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
        this.owner = owner;
        this.mv = mv;
    }

    @Override
    protected final void onMethodEnter() {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, owner.superName, "getActivity", owner.activityDescriptorFor(owner.superName), false);
        mv.visitVarInsn(ALOAD, 0);
        // Reads slot 1 as the boolean, so the advised method must be an instance method whose
        // first parameter is a boolean.
        mv.visitVarInsn(ILOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "startUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
    }

    @Override
    protected final void onMethodExit(int opcode) {

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, owner.superName, "getActivity", owner.activityDescriptorFor(owner.superName), false);
        mv.visitVarInsn(ALOAD, 0);
        // Slot 1 is reloaded at exit, so if the body assigned to that parameter, the end call sees
        // the new value.
        mv.visitVarInsn(ILOAD, 1);

        mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "endUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
    }
}
