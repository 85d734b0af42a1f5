package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * Hooks ProcessBuilder.start, so every command the build launches, such as aapt or dx, first
 * passes through ProcessStartHandler.
 */
public final class ProcessBuilderVisitor extends ClassVisitor {
     Logger logger = null;


     public ProcessBuilderVisitor(ClassVisitor cv, Logger logger) {
          super(Opcodes.ASM7);
          this.cv =cv;
          this.logger =logger;
     }

     @Override
     public final void visit(int version, int access, String name,
                             String signature, String superName,
                             String[] interfaces) {
          super.visit(version, access, name, signature, superName, interfaces);
     }

     @Override
     public final MethodVisitor visitMethod(int access, String name, String desc,
                                            String signature, String[] exceptions) {
          MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
          logger.debug("调用的方法名："+name);
          // Only start is hooked, and the other ProcessBuilder methods are copied unchanged.
          if (name.equals("start")) {
               return new ProcessStartAdapter(this, mv, access, name, desc, signature);
          }
          return mv;
     }

}
