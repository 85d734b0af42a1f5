/*
 * Injects a call CrashTrail.getInstance().onItemSelectedEnter(view, position, cls) at the start of
 * onItemSelected(AdapterView, View, int, long). Slot 1 holds the AdapterView, so the View is
 * loaded from slot 2 and the int position from slot 3; the long id in slots 4–5 is not passed. cls
 * is a Class constant from the owner: outerClassName, else innerClassName, else className.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class ItemSelectedAdvice extends AdviceAdapter {
   private ListenerClassVisitor owner;

   protected ItemSelectedAdvice(ListenerClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
      this.owner = owner;
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
      this.mv.visitVarInsn(ALOAD, 2);
      this.mv.visitVarInsn(ILOAD, 3);
      if(this.owner.outerClassName != null) {
         this.mv.visitLdcInsn(Type.getType("L" + this.owner.outerClassName + ";"));
      } else if(this.owner.innerClassName != null) {
         this.mv.visitLdcInsn(Type.getType("L" + this.owner.innerClassName + ";"));
      } else {
         this.mv.visitLdcInsn(Type.getType("L" + this.owner.className + ";"));
      }

      this.mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
   }
}
