package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * Hooks every method named runDex in the Maven Android plugin's DexMojo. The match is by name
 * only, so all overloads are included.
 */
public final class DexMojoVisitor extends ClassVisitor {
     Logger logger = null;


     public DexMojoVisitor(ClassVisitor cv, Logger logger) {
          super(Opcodes.ASM5);
          this.cv = cv;
          this.logger = logger;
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
          // The delegate is created first, so methods that are not hooked are copied unchanged.
          MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
          logger.debug("Maven DexMojo 调用方法名："+name);
          if (name.equals("runDex")) {
               return new RunDexAdapter(this, mv, access, name, desc, signature);
          }
          return mv;
     }

}
