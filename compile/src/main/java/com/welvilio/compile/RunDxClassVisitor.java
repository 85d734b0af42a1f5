package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;

public final class RunDxClassVisitor extends ClassVisitor
{
  public RunDxClassVisitor(ClassVisitor paramClassVisitor, Logger paramLogger)
  {
    // The delegate is set after super() so calls not overridden here go on to the next visitor.
    super(327680);
    this.cv = paramClassVisitor;
  }

  @Override
  public final void visit(int paramInt1, int paramInt2, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    super.visit(paramInt1, paramInt2, paramString1, paramString2, paramString3, paramArrayOfString);
  }

  @Override
  public final MethodVisitor visitMethod(int paramInt, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    // Every method first goes downstream unchanged. Only runDx taking (Collection, String,
    // boolean) and returning void is wrapped in HookLocalJarAdapter.
    MethodVisitor localObject = this.cv.visitMethod(paramInt, paramString1, paramString2, paramString3, paramArrayOfString);

    if ((paramString1.equals("runDx")) && (paramString2.equals("(Ljava/util/Collection;Ljava/lang/String;Z)V")))
    {
      localObject = new HookLocalJarAdapter(this, localObject, paramInt, paramString1, paramString2);
    }

    return localObject;
  }
}
