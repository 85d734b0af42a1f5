/*
 * Adds an invisible Instrumented annotation at the end of a class whose shared ClassContext was
 * marked modified, unless the context already holds that descriptor. Recording it with addUnique
 * keeps a later pass from adding it twice. Only marks that upstream visitors set before forwarding
 * visitEnd are seen. The annotation is written before the class end is passed on.
 */
package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.Opcodes;

import java.text.MessageFormat;

public final class InstrumentedTagVisitor extends ClassVisitor {
   private final ClassContext context;
   private final Logger logger;

   public InstrumentedTagVisitor(ClassVisitor visitor, ClassContext context, Logger logger) {
      super(Opcodes.ASM5, visitor);
      this.context = context;
      this.logger = logger;
   }

   public final void visitEnd() {
      if(!this.context.contains("Lcom/welvilio/agent/android/instrumentation/Instrumented;") && this.context.isModified()) {
         this.context.addUnique("Lcom/welvilio/agent/android/instrumentation/Instrumented;");
         super.visitAnnotation("Lcom/welvilio/agent/android/instrumentation/Instrumented;", false);
         this.logger.info(MessageFormat.format("[{0}] tagging as instrumented", this.context.getClassName()));
      }

      super.visitEnd();
   }
}
