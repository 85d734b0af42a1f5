package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public final class ProcessClassAdapter extends AdviceAdapter implements Opcodes {

     //真实的visitor,需要持有，用于调用
     private DexerMainVisitor owner = null;

     private String methodName = null;

     protected ProcessClassAdapter(DexerMainVisitor owner,MethodVisitor mv, int _access, String _methodName ,
                                   String _methodDesc, String _signature) {
          super(ASM5,mv,_access,_methodName,_methodDesc);
          this.owner = owner;
          owner.logger.debug("desc:"+_methodDesc+",signature:"+_signature);
          methodName = _methodName;
     }


     @Override
     protected final void onMethodEnter() {
          owner.logger.debug("--------------"+methodName + " start"+"--------------");
          HookInvocationBuilder builder = new HookInvocationBuilder(this) ;
         // The handler's result is left on the stack and is consumed by the cast and store that
         // follow.
         builder.loadHandler().pushMethodKey(MyPremain.getClassInvokerPath("com/android/dx/command/dexer/Main",methodName)).loadArgumentsFromDesc(methodDesc).invokeHandler(false);
         //用返回的字节数组替换第二个参数
         checkCast(Type.getType("[B"));
         // storeArg counts arguments, not local slots, so index 1 is the second parameter even
         // though slot 0 holds this.
         storeArg(1);
         super.onMethodEnter();
     }

     @Override
     public final void visitInsn(int opcode) {
          super.visitInsn(opcode);
     }

     @Override
     protected final void onMethodExit(int opcode){

          super.onMethodExit(opcode);
     }

     @Override
     public final void visitEnd() {
          owner.logger.debug("--------------"+"processClass end"+"--------------");
          super.visitEnd();
     }
}
