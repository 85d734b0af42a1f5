package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * Copies the class header into the context before passing it on: the internal name through
 * setName, and the superclass name through setSuperClassName.
 */
public final class ClassInfoVisitor extends ClassVisitor {
   private final ClassContext context;

   public ClassInfoVisitor(ClassVisitor visitor, ClassContext context) {
      super(Opcodes.ASM5, visitor);
      this.context = context;
   }

   public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.context.setName(name);
      this.context.setSuperClassName(superName);
      super.visit(version, access, name, signature, superName, interfaces);
   }
}
