package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * Routes DexExecTask methods. preDexLibraries and the three-argument runDx get entry hooks, and
 * every other method passes through unchanged.
 */
public final class DexExecTaskVisitor extends ClassVisitor {
     Logger logger = null;
     public DexExecTaskVisitor(ClassVisitor cv, Logger logger) {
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
          // The delegate visitor is created first, so unhooked methods are still written out.
          MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
          logger.debug("Ant遍历的方法名："+name);
          if (name.equals("preDexLibraries")) {
               return new PreDexLibrariesAdapter(this, mv, access, name, desc, signature);
          }else if(name.equals("runDx")&& desc.equals("(Ljava/io/File;Ljava/lang/String;Z)V")){
               return new RunDxAdapter(this, mv, access, name, desc);
          }
          return mv;
     }

}
