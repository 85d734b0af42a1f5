package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Calls ActivityInfo.resumeActivity(name, name) at entry of a declared onResume() and, only when
 * interactEnabled is on, endResumeTrace(name) at each exit; name is getClass().getName().
 */
final class ResumeActivityAdvice extends AdviceAdapter {
   private LifecycleClassVisitor owner;

   protected ResumeActivityAdvice(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
      this.owner = owner;
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "resumeActivity", "(Ljava/lang/String;Ljava/lang/String;)V", false);
   }

   protected final void onMethodExit(int opcode) {
      if(this.owner.interactEnabled) {
         this.mv.visitVarInsn(ALOAD, 0);
         this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "endResumeTrace", "(Ljava/lang/String;)V", false);
      }
   }
}
