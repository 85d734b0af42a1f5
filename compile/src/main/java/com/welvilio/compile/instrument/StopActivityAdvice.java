/*
 * Inserts a no-argument static call to ActivityInfo.stopActivity at method entry; the owner
 * visitor passed in is not stored.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Calls ActivityInfo.stopActivity at entry of a declared onStop(). Nothing is added on exit.
 */
final class StopActivityAdvice extends AdviceAdapter {
   protected StopActivityAdvice(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "stopActivity", "()V", false);
   }

   /**
    * Left empty so nothing is emitted before any return or throw of the adapted method.
    */
   protected final void onMethodExit(int opcode) {
   }
}
