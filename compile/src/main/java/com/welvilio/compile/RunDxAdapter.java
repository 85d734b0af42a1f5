package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public final class RunDxAdapter extends AdviceAdapter implements Opcodes {

     protected RunDxAdapter(DexExecTaskVisitor owner,
                                      MethodVisitor mv, int _access, String _methodName, String _methodDesc) {
          super(ASM5,mv,_access,_methodName,_methodDesc);
     }


     @Override
     protected final void onMethodEnter() {
          // Passes the File and String arguments to MyMain.hookLocalJar. The returned File is
          // stored back into local 1, so the rest of runDx uses it instead of the original.
          mv.visitVarInsn(Opcodes.ALOAD, 1);
          mv.visitVarInsn(Opcodes.ALOAD, 2);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/compile/MyMain", "hookLocalJar", "(Ljava/io/File;Ljava/lang/String;)Ljava/io/File;", false);
          mv.visitVarInsn(Opcodes.ASTORE, 1);
          super.onMethodEnter();
     }
}
