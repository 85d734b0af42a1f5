/*
 * Injects a call CrashTrail.getInstance().onMenuItemClickEnter(item, cls) at the start of
 * onMenuItemClick(MenuItem). The MenuItem comes from slot 1 (slot 0 is this) and is passed only as
 * an Object. cls is a Class constant pushed by LDC of a Type, taken from the owning
 * ListenerClassVisitor: outerClassName when set, otherwise innerClassName, otherwise className.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class MenuItemClickAdvice extends AdviceAdapter {
   private ListenerClassVisitor owner;

   protected MenuItemClickAdvice(ListenerClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
      this.owner = owner;
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
      this.mv.visitVarInsn(ALOAD, 1);
      if(this.owner.outerClassName != null) {
         this.mv.visitLdcInsn(Type.getType("L" + this.owner.outerClassName + ";"));
      } else if(this.owner.innerClassName != null) {
         this.mv.visitLdcInsn(Type.getType("L" + this.owner.innerClassName + ";"));
      } else {
         this.mv.visitLdcInsn(Type.getType("L" + this.owner.className + ";"));
      }

      this.mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
   }
}
