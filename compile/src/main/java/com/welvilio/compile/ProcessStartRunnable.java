package com.welvilio.compile;

import com.welvilio.objectweb.asm.Opcodes;

/**
 * Pushes this.command(), the builder's command list, which ProcessStartHandler reads as args[0].
 */
final class ProcessStartRunnable implements Runnable {

     private final ProcessStartAdapter adapter;

     ProcessStartRunnable(ProcessStartAdapter adapter) {
          this.adapter = adapter;
     }

     @Override
     public final void run() {
          adapter.visitVarInsn(Opcodes.ALOAD, 0);
          adapter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/ProcessBuilder", "command", "()Ljava/util/List;", false);
     }
}
