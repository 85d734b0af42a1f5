package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Calls ActivityInfo.finishActivity(getClass().getName()) at each exit of a declared finish().
 * Nothing is added on entry.
 */
final class FinishActivityAdvice extends AdviceAdapter {
   protected FinishActivityAdvice(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
      this.mv = mv;
   }

   protected final void onMethodExit(int opcode) {
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "finishActivity", "(Ljava/lang/String;)V", false);
   }
}
