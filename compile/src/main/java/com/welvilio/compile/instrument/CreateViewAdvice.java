package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * Leaves a declared onCreateView as it is, as the generated one adds nothing around super.
 */
final class CreateViewAdvice extends AdviceAdapter {
   protected CreateViewAdvice(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String descriptor) {
      super(ASM5, mv, access, name, descriptor);
   }
}
