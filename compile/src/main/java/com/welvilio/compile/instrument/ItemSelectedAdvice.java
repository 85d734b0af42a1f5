package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Reports an item selection before the method body, passing the selected View, its position and
 * the attributed class.
 */
final class ItemSelectedAdvice extends AdviceAdapter {
   private ListenerClassVisitor owner;

   protected ItemSelectedAdvice(ListenerClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(327680, mv, access, name, descriptor);
      this.owner = owner;
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
      // Slot 2 is the View and slot 3 the int position; the AdapterView in slot 1 and the long id
      // in slots 4 and 5 are not passed.
      this.mv.visitVarInsn(25, 2);
      this.mv.visitVarInsn(21, 3);
      if(this.owner.outerClassName != null) {
         this.mv.visitLdcInsn(Type.getType(new StringBuilder("L").append(this.owner.outerClassName).append(";").toString()));
      } else if(this.owner.innerClassName != null) {
         this.mv.visitLdcInsn(Type.getType(new StringBuilder("L").append(this.owner.innerClassName).append(";").toString()));
      } else {
         this.mv.visitLdcInsn(Type.getType(new StringBuilder("L").append(this.owner.className).append(";").toString()));
      }

      this.mv.visitMethodInsn(182, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
   }
}
