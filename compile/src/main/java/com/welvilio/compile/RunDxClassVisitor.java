package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class RunDxClassVisitor extends ClassVisitor
{
  public RunDxClassVisitor(ClassVisitor cv, Logger logger)
  {
    // The delegate is set after super() so calls not overridden here go on to the next visitor.
    super(Opcodes.ASM5);
    this.cv = cv;
  }

  @Override
  public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    // Every method first goes downstream unchanged. Only runDx taking (Collection, String,
    // boolean) and returning void is wrapped in HookLocalJarAdapter.
    MethodVisitor mv = this.cv.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("runDx") && desc.equals("(Ljava/util/Collection;Ljava/lang/String;Z)V"))
    {
      mv = new HookLocalJarAdapter(this, mv, access, name, desc);
    }

    return mv;
  }
}
