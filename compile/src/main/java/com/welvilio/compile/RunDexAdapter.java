package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Injects a call at the entry of runDex that passes the method key and every argument to the hook
 * handler.
 */
public final class RunDexAdapter extends AdviceAdapter implements Opcodes {

     //真实的visitor,需要持有，用于调用
     private DexMojoVisitor owner = null;
     private String methodName = null;

     protected RunDexAdapter(DexMojoVisitor owner,MethodVisitor mv, int _access, String _methodName ,
                             String _methodDesc, String _signature) {
          super(ASM5,mv,_access,_methodName,_methodDesc);
          this.owner = owner;
          owner.logger.debug("desc:"+_methodDesc+",signature:"+_signature);
          methodName = _methodName;
     }

     @Override
     protected final void onMethodEnter() {
          owner.logger.debug("Maven调用的方法名称："+methodName);
          owner.logger.debug(methodName+"-------------- hook start--------------"+methodDesc);
          HookInvocationBuilder builder = new HookInvocationBuilder(this) ;
          // The key must equal the one a HandlerMap entry is registered under for any handler to
          // run. All runDex arguments are passed along from the descriptor.
          builder.loadHandler().pushMethodKey(MyPremain.getClassInvokerPath("com/jayway/maven/plugins/android/phase08preparepackage/DexMojo","runDex")).loadArgumentsFromDesc(methodDesc).invokeHandler(false);
          owner.logger.debug(methodName+"-------------- hook end --------------"+methodDesc);
          super.onMethodEnter();
     }
}
