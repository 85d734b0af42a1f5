package com.welvilio.compile.lifecycle;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class FragmentResumeAdviceAdapter extends AdviceAdapter
{
  private LifecycleClassVisitor owner;
  
  FragmentResumeAdviceAdapter(LifecycleClassVisitor owner, MethodVisitor mv, int access, String name, String desc)
  {
    super(Opcodes.ASM5, mv, access, name, desc);
    this.owner = owner;
    this.mv = mv;
  }
  
  @Override
  protected final void onMethodEnter()
  {
    // Opcodes 25, 182 and 184 are ALOAD, INVOKEVIRTUAL and INVOKESTATIC. Slot 0 must be this, so
    // only instance methods fit. The stack ends as (activity, this), matching the (Activity,
    // Object) descriptor.
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(182, this.owner.superName, "getActivity", this.owner.activityDescriptorFor(this.owner.superName), false);
    mv.visitVarInsn(25, 0);
    
    mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "startOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
  }
  
  @Override
  protected final void onMethodExit(int opcode)
  {
    // This runs before every return and throw, so each exit path pairs an end call with the start
    // call.
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(182, this.owner.superName, "getActivity", this.owner.activityDescriptorFor(this.owner.superName), false);
    mv.visitVarInsn(25, 0);
    
    mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
  }
}
