package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Calls ActivityInfo.pauseActivity(getClass().getName()) at entry of a declared onPause().
 * Nothing is added on exit.
 */
final class PauseActivityAdvice extends AdviceAdapter {
   protected PauseActivityAdvice(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(327680, mv, access, name, descriptor);
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitVarInsn(25, 0);
      this.mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
      this.mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
      this.mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "pauseActivity", "(Ljava/lang/String;)V", false);
   }
}
