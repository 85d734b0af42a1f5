/*
 * Injects a call CrashTrail.getInstance().onClickEventEnter(view, cls) at the start of an
 * onClick(View) body. The view comes from local slot 1, since slot 0 holds this. cls is a Class
 * constant taken from the owning ListenerClassVisitor. For className com/x/Main$1 with
 * outerClassName com/x/Main, cls is Main.class.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class ClickAdvice extends AdviceAdapter {
   private ListenerClassVisitor owner;

   protected ClickAdvice(ListenerClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
      this.owner = owner;
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
      this.mv.visitVarInsn(ALOAD, 1);
      // Type.getType on an L...; descriptor makes LDC push that Class object. The first non-null
      // of outerClassName, innerClassName and className wins.
      if(this.owner.outerClassName != null) {
         this.mv.visitLdcInsn(Type.getType("L" + this.owner.outerClassName + ";"));
      } else if(this.owner.innerClassName != null) {
         this.mv.visitLdcInsn(Type.getType("L" + this.owner.innerClassName + ";"));
      } else {
         this.mv.visitLdcInsn(Type.getType("L" + this.owner.className + ";"));
      }

      this.mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
   }
}
