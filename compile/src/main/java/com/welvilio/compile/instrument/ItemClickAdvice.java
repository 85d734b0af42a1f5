package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Reports an item click before the method body, passing the clicked View, its position and the
 * attributed class.
 */
final class ItemClickAdvice extends AdviceAdapter {
   private ListenerClassVisitor owner;

   protected ItemClickAdvice(ListenerClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(327680, mv, access, name, descriptor);
      this.owner = owner;
      this.mv = mv;
   }

   protected final void onMethodEnter() {
      this.mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
      // Instance-method slots for (AdapterView, View, int, long): 1 is the AdapterView, 2 the
      // View, 3 the int position, 4 and 5 the long id. Only the View and the position are passed.
      this.mv.visitVarInsn(25, 2);
      this.mv.visitVarInsn(21, 3);
      if(this.owner.outerClassName != null) {
         this.mv.visitLdcInsn(Type.getType(new StringBuilder("L").append(this.owner.outerClassName).append(";").toString()));
      } else if(this.owner.innerClassName != null) {
         this.mv.visitLdcInsn(Type.getType(new StringBuilder("L").append(this.owner.innerClassName).append(";").toString()));
      } else {
         this.mv.visitLdcInsn(Type.getType(new StringBuilder("L").append(this.owner.className).append(";").toString()));
      }

      this.mv.visitMethodInsn(182, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
   }
}
