package com.welvilio.compile;

import com.welvilio.compile.util.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

  /**
   * Uses the proxy value as a key into HandlerMap and delegates to the handler found there.
   */
  final class HookDispatchHandler implements InvocationHandler {

     Logger logger;

     private final Map handlers;

     public HookDispatchHandler(Logger logger) {
         this.logger = logger;
         handlers = new HandlerMap(this);
     }

     @Override
     public final Object invoke(Object proxy, Method method, Object[] args) {
         logger.debug(proxy+"------------>");
         InvocationHandler handler = (InvocationHandler) handlers.get(proxy);
         if (handler == null) {
             logger.error("Unknown invocation type: " + proxy +
                     ".  Arguments: " + Arrays.asList(args));
             return null;
         }
         try {
             //WelvilioGradleEnable 已设置且不为 true 时跳过 hook
             String WelvilioGradleEnable = System.getProperty("WelvilioGradleEnable");
             if (WelvilioGradleEnable == null) {
                 return handler.invoke(proxy, method, args);
             }else if (WelvilioGradleEnable.equals("true")) {
                 return handler.invoke(proxy, method, args);
             }else{
                 return null;
             }
         } catch (Throwable e) {
         
             // A handler failure is logged and not rethrown, and the hooked method then receives
             // null.
             logger.error("Error:" + e.getMessage(), e);
         }
         return null;
     }


}
