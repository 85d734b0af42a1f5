package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * 方法入口处把第一个参数交给 MyMain.hookLocalJar 处理
 */

public final class HookLocalJarAdapter extends AdviceAdapter implements Opcodes {

     /**
      * Local 1 is the first parameter of an instance method, because slot 0 holds this. It must be
      * a Collection to match the hookLocalJar descriptor.
      */
     protected HookLocalJarAdapter(RunDxClassVisitor owner,
                                  MethodVisitor mv, int _access, String _methodName, String _methodDesc) {
          super(ASM5,mv,_access,_methodName,_methodDesc);
     }

     @Override
     protected final void onMethodEnter() {
          mv.visitVarInsn(Opcodes.ALOAD, 1);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/compile/MyMain", "hookLocalJar", "(Ljava/util/Collection;)V", false);
          super.onMethodEnter();
     }
}
