package com.welvilio.compile;

import java.util.HashMap;

 /**
  * Each key must be built from the same class and method pair that the matching adapter passes to
  * MyPremain.getClassInvokerPath.
  */
 final class HandlerMap extends HashMap {
      final HookDispatchHandler dispatcher;
      HandlerMap(HookDispatchHandler d) {
          this.dispatcher = d;
          put(MyPremain.getClassInvokerPath("com/android/dx/command/dexer/Main", "processClass"),
                  new ProcessClassHandler(this));
          put(MyPremain.getClassInvokerPath("java/lang/ProcessBuilder", "start"), new ProcessStartHandler(this));
          put(MyPremain.getClassInvokerPath("com/android/ant/DexExecTask", "preDexLibraries"), new PreDexLibrariesHandler(this));
      }
 }
