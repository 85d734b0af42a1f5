package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Calls ActivityInfo.pauseActivity(getClass().getName()) at entry of a declared onPause().
 * Nothing is added on exit.
 */
final class PauseActivityAdvice extends AdviceAdapter {
   protected PauseActivityAdvice(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "pauseActivity", "(Ljava/lang/String;)V", false);
   }
}
