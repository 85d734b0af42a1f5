/*
 * Routes a listener class's callback methods to advice adapters that report the event to
 * CrashTrail with a Class naming the enclosing class. visit, visitOuterClass and visitInnerClass
 * fill className, outerClassName and innerClassName, and ClassReader reports all three before any
 * method. visitMethod then trims the two outer names at the first '$' and hands each matched
 * method to its adapter. Each adapter reads these fields when its code starts. Every class passing
 * through is marked modified in the shared context.
 */
package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class ListenerClassVisitor extends ClassVisitor {
   private ClassContext context;
   String className;
   String outerClassName;
   String innerClassName;

   public ListenerClassVisitor(ClassVisitor visitor, ClassContext context, Logger logger) {
      super(Opcodes.ASM5, visitor);
      this.context = context;
   }

   public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.className = name;
      super.visit(version, access, name, signature, superName, interfaces);
   }

   public final void visitOuterClass(String owner, String name, String descriptor) {
      // Only owners containing a slash are kept, so an enclosing class in the default package is
      // ignored.
      if(owner != null && owner.contains("/")) {
         this.outerClassName = owner;
      }

      super.visitOuterClass(owner, name, descriptor);
   }

   public final void visitInnerClass(String name, String outerName, String innerName, int access) {
      // This is a substring test, and each matching entry overwrites the last. For className
      // com/x/Main$Handler, the entry with outerName com/x/Main sets innerClassName to com/x/Main.
      if(outerName != null && this.className.contains(outerName)) {
         this.innerClassName = outerName;
      }

      super.visitInnerClass(name, outerName, innerName, access);
   }

   public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor visitor;
      // native methods (ACC_NATIVE) have no code to instrument
      if((visitor = this.cv.visitMethod(access, name, descriptor, signature, exceptions)) != null && (access & Opcodes.ACC_NATIVE) <= 0) {
         if(name.equals("onPageSelected") && descriptor.equals("(I)V")) {
            this.stripInnerSuffix();
            return new PageSelectAdapter(this, visitor, access, name, descriptor);
         }
         if(name.equals("onItemClick") && descriptor.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
            this.stripInnerSuffix();
            return new ItemClickAdvice(this, visitor, access, name, descriptor);
         }
         if(name.equals("onItemSelected") && descriptor.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
            this.stripInnerSuffix();
            return new ItemSelectedAdvice(this, visitor, access, name, descriptor);
         }
         if(name.equals("onClick") && descriptor.equals("(Landroid/view/View;)V")) {
            this.stripInnerSuffix();
            return new ClickAdvice(this, visitor, access, name, descriptor);
         }
         if(name.equals("onMenuItemClick") && descriptor.equals("(Landroid/view/MenuItem;)Z")) {
            this.stripInnerSuffix();
            return new MenuItemClickAdvice(this, visitor, access, name, descriptor);
         }
         return visitor;
      }
      return visitor;
   }

   /**
    * Cuts each name at its first '$', so com/x/Main$Inner$1 becomes com/x/Main. Repeated calls
    * leave the name unchanged, and the trimmed value persists for later methods.
    */
   private void stripInnerSuffix() {
      int index;
      if(this.outerClassName != null && this.outerClassName.contains("$")) {
         index = this.outerClassName.indexOf("$");
         this.outerClassName = this.outerClassName.substring(0, index);
      }

      if(this.innerClassName != null && this.innerClassName.contains("$")) {
         index = this.innerClassName.indexOf("$");
         this.innerClassName = this.innerClassName.substring(0, index);
      }

   }

   public final void visitEnd() {
      // The context is marked even when no method matched.
      this.context.markModified();
      super.visitEnd();
   }
}
