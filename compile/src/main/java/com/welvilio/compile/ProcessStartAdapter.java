package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public final class ProcessStartAdapter extends AdviceAdapter implements Opcodes {

     //真实的visitor,需要持有，用于调用
     private ProcessBuilderVisitor owner = null;
     private String methodName = null;

     protected ProcessStartAdapter(ProcessBuilderVisitor owner,MethodVisitor mv, int _access, String _methodName ,
                                   String _methodDesc, String _signature) {
          super(ASM5,mv,_access,_methodName,_methodDesc);
          this.owner = owner;
          owner.logger.debug("desc:"+_methodDesc+",signature:"+_signature);
          methodName = _methodName;
     }

     @Override
     protected final void onMethodEnter() {
          owner.logger.debug("--------------java porcess start--------------");
          HookInvocationBuilder builder = new HookInvocationBuilder(this) ;

          // ProcessBuilder.start takes no parameters, so the argument values come from
          // ProcessStartRunnable instead of the descriptor, and the call is ended with
          // finishInvocation.
          builder.loadHandler().pushMethodKey(MyPremain.getClassInvokerPath("java/lang/ProcessBuilder",methodName)).pushArguments(new Runnable[]{new ProcessStartRunnable(this)}).finishInvocation();
          super.onMethodEnter();
     }
}
