package com.welvilio.compile.lifecycle;

import com.welvilio.compile.ClassContext;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class ClassNameVisitor extends ClassVisitor
{
  private final ClassContext classInfo;
  


  public ClassNameVisitor(ClassVisitor cv, ClassContext classInfo)
  {
    super(Opcodes.ASM5, cv);
    
    this.classInfo = classInfo;
  }

  @Override
  public final void visit(int version, int access, String name, String sig, String superClassName, String interfaceName[])
  {
    // Stored before forwarding, so downstream visitors already see the names during their own
    // visit. Names are in slash form, and the super name is null for java/lang/Object.
    classInfo.setName(name);
    classInfo.setSuperClassName(superClassName);
    super.visit(version, access, name, sig, superClassName, interfaceName);
  }
}
