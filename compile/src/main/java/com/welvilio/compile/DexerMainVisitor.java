package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * Hooks processClass in the dx dexer Main, so the class bytes passed to it can be replaced at
 * method entry.
 */
public final class DexerMainVisitor extends ClassVisitor {
    Logger logger = null;
     public DexerMainVisitor(ClassVisitor cv, Logger logger) {
          super(Opcodes.ASM5);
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
          // The delegate is created for every method, so methods that are not hooked are still
          // copied.
          MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
         logger.debug("调用的方法名："+name);
          // The match is by name only, so every processClass overload is hooked. Each must take a
          // byte array as its second parameter.
          if (name.equals("processClass")) {
               return new ProcessClassAdapter(this, mv, access, name, desc, signature);
          }
          return mv;
     }

}
