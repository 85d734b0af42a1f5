package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Injects a call at the entry of preDexLibraries that hands the method key and every argument to
 * the hook handler.
 */
public final class PreDexLibrariesAdapter extends AdviceAdapter implements Opcodes {

     //真实的visitor,需要持有，用于调用
     private DexExecTaskVisitor owner = null;

     private String methodName = null;

     protected PreDexLibrariesAdapter(DexExecTaskVisitor owner,MethodVisitor mv, int _access, String _methodName ,
                                      String _methodDesc, String _signature) {
          super(ASM5,mv,_access,_methodName,_methodDesc);
          this.owner = owner;
          owner.logger.debug("desc:"+_methodDesc+",signature:"+_signature);
          methodName = _methodName;
     }


     @Override
     protected final void onMethodEnter() {
          owner.logger.debug(methodName+"-------------- hook start--------------"+methodDesc);
          HookInvocationBuilder builder = new HookInvocationBuilder(this) ;
          // The pushed key must equal the DexExecTask/preDexLibraries key registered in
          // HandlerMap, or PreDexLibrariesHandler is not chosen.
          builder.loadHandler().pushMethodKey(MyPremain.getClassInvokerPath("com/android/ant/DexExecTask","preDexLibraries")).loadArgumentsFromDesc(methodDesc).invokeHandler(false);
          owner.logger.debug(methodName+"-------------- hook end --------------"+methodDesc);
          super.onMethodEnter();
     }
}
