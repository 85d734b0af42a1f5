package com.welvilio.compile;

import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Emits, into the adapter's method, the call
 * ((InvocationHandler) System.getProperties().get(HANDLER_KEY)).invoke(key, null, arguments).
 * The code uses JDK types alone, so it runs in classes of any loader, java.lang.ProcessBuilder too.
 */
final class HookInvocationBuilder implements Opcodes {

     private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");

     private final AdviceAdapter adapter;

     HookInvocationBuilder(AdviceAdapter adapter) {
          this.adapter = adapter;
     }

     /**
      * Pushes the handler premain stored in the system properties.
      */
     final HookInvocationBuilder loadHandler() {
          adapter.visitMethodInsn(INVOKESTATIC, "java/lang/System", "getProperties", "()Ljava/util/Properties;", false);
          adapter.visitLdcInsn(MyPremain.HANDLER_KEY);
          adapter.visitMethodInsn(INVOKEVIRTUAL, "java/util/Properties", "get", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
          adapter.checkCast(Type.getObjectType("java/lang/reflect/InvocationHandler"));
          return this;
     }

     /**
      * Pushes the key as the proxy argument, then null as the Method.
      */
     final HookInvocationBuilder pushMethodKey(String key) {
          adapter.visitLdcInsn(key);
          adapter.visitInsn(ACONST_NULL);
          return this;
     }

     /**
      * Pushes every argument of a method with this descriptor, boxed, as one Object[].
      */
     final HookInvocationBuilder loadArgumentsFromDesc(String desc) {
          Type[] types = Type.getArgumentTypes(desc);
          adapter.push(types.length);
          adapter.newArray(OBJECT_TYPE);
          for (int i = 0; i < types.length; i++) {
               adapter.dup();
               adapter.push(i);
               adapter.loadArg(i);
               adapter.box(types[i]);
               adapter.arrayStore(OBJECT_TYPE);
          }
          return this;
     }

     /**
      * Pushes one Object[] whose element i is the value pushers[i] pushes.
      */
     final HookInvocationBuilder pushArguments(Runnable[] pushers) {
          adapter.push(pushers.length);
          adapter.newArray(OBJECT_TYPE);
          for (int i = 0; i < pushers.length; i++) {
               adapter.dup();
               adapter.push(i);
               pushers[i].run();
               adapter.arrayStore(OBJECT_TYPE);
          }
          return this;
     }

     /**
      * Calls invoke; its result stays on the stack unless pop is set.
      */
     final void invokeHandler(boolean pop) {
          adapter.visitMethodInsn(INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke",
                  "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", true);
          if (pop) {
               adapter.pop();
          }
     }

     final void finishInvocation() {
          invokeHandler(true);
     }
}
