package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * Wraps onPageFinished of a WebViewClient subclass so WebViewInstrumentation learns of each
 * finished page, with a Class used to attribute it.
 */
public final class WebViewClientClassVisitor extends ClassVisitor {
   private ClassContext context;
   String className;
   String outerClassName;
   String innerClassName;

   public WebViewClientClassVisitor(ClassVisitor visitor, ClassContext context, Logger logger) {
      super(Opcodes.ASM5, visitor);
      this.context = context;
   }

   public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.className = name;
      super.visit(version, access, name, signature, superName, interfaces);
   }

   public final void visitOuterClass(String owner, String name, String descriptor) {
      if(owner != null && owner.contains("/")) {
         this.outerClassName = owner;
      }

      super.visitOuterClass(owner, name, descriptor);
   }

   public final void visitInnerClass(String name, String outerName, String innerName, int access) {
      if(outerName != null && this.className.contains(outerName)) {
         this.innerClassName = outerName;
      }

      super.visitInnerClass(name, outerName, innerName, access);
   }

   public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor visitor;
      // native methods (ACC_NATIVE) have no code to instrument
      if((visitor = this.cv.visitMethod(access, name, descriptor, signature, exceptions)) != null && (access & Opcodes.ACC_NATIVE) <= 0
            && name.equals("onPageFinished") && descriptor.equals("(Landroid/webkit/WebView;Ljava/lang/String;)V")) {
         this.stripInnerSuffix();
         return new WebViewPageFinishedAdapter(this, visitor, access, name, descriptor);
      }
      return visitor;
   }

   /**
    * Cuts both names at the first "$", as ListenerClassVisitor does.
    */
   private void stripInnerSuffix() {
      if(this.outerClassName != null && this.outerClassName.contains("$")) {
         this.outerClassName = this.outerClassName.substring(0, this.outerClassName.indexOf("$"));
      }

      if(this.innerClassName != null && this.innerClassName.contains("$")) {
         this.innerClassName = this.innerClassName.substring(0, this.innerClassName.indexOf("$"));
      }
   }

   public final void visitEnd() {
      this.context.markModified();
      super.visitEnd();
   }
}
