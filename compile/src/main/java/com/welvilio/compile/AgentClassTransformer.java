package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassReader;
import com.welvilio.objectweb.asm.ClassWriter;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

  /**
   * Rewrites only the build-tool classes matched below. Returning null for any other class keeps
   * its original bytes.
   */
  final class AgentClassTransformer implements ClassFileTransformer {

     private Logger logger;
    public  AgentClassTransformer(Logger logger){
        this.logger = logger;
    }
     @Override
     public final byte[] transform(ClassLoader loader, String className, Class
             <?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
          // ProcessBuilder is matched exactly, but the others are matched by contains. Names that
          // merely contain these paths, such as inner classes, are rewritten too.
          if (className.equals("java/lang/ProcessBuilder")) {
              logger.debug("DemoAgent Inject ----->java/lang/ProcessBuilder");
             ClassReader classReader=new ClassReader(classfileBuffer);
             // COMPUTE_MAXS recomputes max stack and locals after the injected calls. Passing the
             // reader lets untouched methods be copied as they are.
             ClassWriter classWriter = new ClassWriter(classReader,
                     ClassWriter.COMPUTE_MAXS);
             classReader.accept(new ProcessBuilderVisitor(classWriter,logger),ClassReader.EXPAND_FRAMES);
             return classWriter.toByteArray();

          }else if (className.contains("com/android/dx/command/dexer/Main")) {
             logger.debug("DemoAgent Inject ----->com/android/dx/command/dexer/Main");
             ClassReader classReader=new ClassReader(classfileBuffer);
             ClassWriter classWriter = new ClassWriter(classReader,
                     ClassWriter.COMPUTE_MAXS);
             classReader.accept(new DexerMainVisitor(classWriter,logger),ClassReader.EXPAND_FRAMES);
             return classWriter.toByteArray();
          }else if(className.contains("com/android/ant/DexExecTask")){
              // Both Ant dex task classes set the MyPremain antAssemble flag to true before their
              // class is rewritten.
              MyPremain.setAntAssemble(true);
              logger.debug("DemoAgent Inject ----->com/android/ant/DexExecTask");
             ClassReader classReader=new ClassReader(classfileBuffer);
             ClassWriter classWriter = new ClassWriter(classReader,
                     ClassWriter.COMPUTE_MAXS);
             classReader.accept(new DexExecTaskVisitor(classWriter,logger),ClassReader.EXPAND_FRAMES);
             return classWriter.toByteArray();
          }else if(className.contains("com/android/ant/MultiDexExecTask")){
              MyPremain.setAntAssemble(true);
              logger.debug("DemoAgent Inject ----->com/android/ant/DexExecTask");
             ClassReader classReader=new ClassReader(classfileBuffer);
             ClassWriter classWriter = new ClassWriter(classReader,
                     ClassWriter.COMPUTE_MAXS);
             classReader.accept(new RunDxClassVisitor(classWriter,logger),ClassReader.EXPAND_FRAMES);
             return classWriter.toByteArray();
         }else if(className.contains("com/jayway/maven/plugins/android/phase08preparepackage/DexMojo")){
              logger.debug("DemoAgent Inject ----->com/jayway/maven/plugins/android/phase08preparepackage/DexMojo");
              ClassReader classReader=new ClassReader(classfileBuffer);
              ClassWriter classWriter = new ClassWriter(classReader,
                      ClassWriter.COMPUTE_MAXS);
              classReader.accept(new DexMojoVisitor(classWriter,logger),ClassReader.EXPAND_FRAMES);
              return classWriter.toByteArray();
         }
        // Null tells the instrumentation API to leave the class unchanged.
        return null;
     }

}
