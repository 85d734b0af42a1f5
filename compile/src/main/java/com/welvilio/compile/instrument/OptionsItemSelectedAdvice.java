/*
 * Injects a call CrashTrail.getInstance().onOptionsItemSelectedEnter(item, cls) at the start of
 * onOptionsItemSelected(MenuItem). The MenuItem comes from slot 1, and cls is the Class constant
 * for the owning LifecycleClassVisitor's internalName. That name is set in the owner's visit,
 * which ClassReader calls before any method, so cls always names the instrumented class itself.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class OptionsItemSelectedAdvice extends AdviceAdapter {
   private LifecycleClassVisitor owner;

   protected OptionsItemSelectedAdvice(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
      this.owner = owner;
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
      this.mv.visitVarInsn(ALOAD, 1);
      this.mv.visitLdcInsn(Type.getType("L" + this.owner.internalName + ";"));
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onOptionsItemSelectedEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
   }
}
