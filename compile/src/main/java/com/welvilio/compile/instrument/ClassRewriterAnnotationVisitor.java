/*
 * Rewrites a class's agent annotations as it passes down the visitor chain. Any existing
 * ClassRewriter or Instrumented annotation is dropped as it is read. After the class ends, a fresh
 * visible ClassRewriter annotation is written with the premain version and three dispatcher flags.
 * The shared ClassContext is then marked modified, which other visitors reading that context can
 * test. Header values are only logged, and methods pass through untouched.
 */
package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.ClassWriteDispatcher;
import com.welvilio.compile.MyPremain;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.AnnotationVisitor;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class ClassRewriterAnnotationVisitor extends ClassVisitor {
   private ClassContext context;
   private Logger logger;
   private String internalName;

   public ClassRewriterAnnotationVisitor(ClassVisitor visitor, ClassContext context, Logger logger) {
      super(Opcodes.ASM5, visitor);
      this.context = context;
      this.logger = logger;
   }

   public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.internalName = name;
      this.logger.debug("===>internalName: " + this.internalName);
      this.logger.debug("===>superName: " + superName);
      super.visit(version, access, name, signature, superName, interfaces);
   }

   /**
    * Returning null makes the reader skip the annotation's values, so when there is no downstream
    * visitor every annotation is discarded.
    */
   public final AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
      AnnotationVisitor visitor = null;
      if(this.cv != null) {
         // existing agent annotations are dropped; a fresh one is written in visitEnd
         if("Lcom/welvilio/agent/android/instrumentation/ClassRewriter;".equals(descriptor) || "Lcom/welvilio/agent/android/instrumentation/Instrumented;".equals(descriptor)) {
            return null;
         }

         visitor = this.cv.visitAnnotation(descriptor, visible);
      }

      return visitor;
   }

   public final void visitEnd() {
      super.visitEnd();
      // This is emitted after super.visitEnd, so it follows every forwarded member. The three
      // flags are read from the dispatcher's static fields when visitEnd runs, not at
      // construction.
      AnnotationVisitor visitor = this.cv.visitAnnotation("Lcom/welvilio/agent/android/instrumentation/ClassRewriter;", true);
      visitor.visit("version", MyPremain.getVersion());
      visitor.visit("interact", ClassWriteDispatcher.enableDefaultTransform);
      visitor.visit("crash", ClassWriteDispatcher.enableListenerInstrumentation);
      visitor.visit("webview", ClassWriteDispatcher.enableWebViewClientHook);
      this.context.markModified();
   }

   public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor visitor = this.cv.visitMethod(access, name, descriptor, signature, exceptions);
      return visitor;
   }
}
