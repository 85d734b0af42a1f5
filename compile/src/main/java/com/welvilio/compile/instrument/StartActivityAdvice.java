package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Calls ActivityInfo.onStartTrace at entry of a declared onStart() and endStartTrace at each exit,
 * both with getClass().getSimpleName().
 */
final class StartActivityAdvice extends AdviceAdapter {
   protected StartActivityAdvice(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "onStartTrace", "(Ljava/lang/String;)V", false);
   }

   protected final void onMethodExit(int opcode) {
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "endStartTrace", "(Ljava/lang/String;)V", false);
   }
}
