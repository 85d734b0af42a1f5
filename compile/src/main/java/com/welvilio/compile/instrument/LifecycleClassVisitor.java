/*
 * Instruments Android lifecycle callbacks in one class and adds overrides for those it lacks.
 * visitMethod wraps each declared onCreate, onCreateView, finish, onStart, onResume, onPause,
 * onStop and onOptionsItemSelected in its own advice, and sets a has-flag for all but the last.
 * visitEnd reads those flags to emit bodies that call the direct superclass through INVOKESPECIAL,
 * most with ActivityInfo hooks before or after that call. visit records superName and
 * internalName, which both later steps depend on.
 */
package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.ClassWriteDispatcher;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;

public final class LifecycleClassVisitor extends ClassVisitor implements Opcodes {
   /**
    * Both flags are captured at construction, so later changes to the dispatcher flags do not
    * affect a visitor already built. crashEnabled gates only the onOptionsItemSelected advice.
    * interactEnabled gates onCreate, onCreateView, onStart and the closing onResume trace.
    */
   private final boolean crashEnabled = ClassWriteDispatcher.enableListenerInstrumentation;
   final boolean interactEnabled = ClassWriteDispatcher.enableDefaultTransform;
   private Logger logger;
   private ClassContext context;
   private String superName;
   /**
    * Each flag is set in visitMethod when the class declares that method with the exact
    * descriptor. visitEnd generates the override only while its flag is false.
    */
   private boolean hasOnCreate = false;
   private boolean hasOnCreateView = false;
   private boolean hasOnPause = false;
   private boolean hasOnStart = false;
   private boolean hasOnResume = false;
   private boolean hasOnStop = false;
   private boolean hasFinish = false;
   /**
    * When this is false, visitEnd adds no methods but still marks the context. visitMethod ignores
    * this flag, so declared methods are still wrapped.
    */
   private boolean instrumentEnabled = true;
   /**
    * This list is compared only with the direct superclass, so a class extending a subclass of
    * Fragment is not treated as a fragment.
    */
   private ArrayList fragmentSuperClasses = new ArrayList(Arrays.asList("android/app/Fragment", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v4/app/ListFragment"));
   /**
    * Package-private so that OptionsItemSelectedAdvice can build its Class constant from it.
    */
   String internalName;

   public LifecycleClassVisitor(ClassVisitor visitor, ClassContext context, Logger logger, boolean instrumentEnabled) {
      super(ASM5, visitor);
      this.context = context;
      this.logger = logger;
      this.instrumentEnabled = instrumentEnabled;
   }

   public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.internalName = name;
      this.superName = superName;
      this.logger.debug("===>internalName: " + this.internalName);
      this.logger.debug("===>superName: " + superName);
      super.visit(version, access, name, signature, superName, interfaces);
   }

   public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor visitor;
      // native methods (ACC_NATIVE) have no code to instrument
      if((visitor = this.cv.visitMethod(access, name, descriptor, signature, exceptions)) != null && (access & ACC_NATIVE) <= 0) {
         // The name tests are distinct, so at most one advice wraps a method. Each advice is built
         // on the downstream visitor returned above.
         if(this.interactEnabled && name.equals("onCreate") && descriptor.equals("(Landroid/os/Bundle;)V")) {
            this.hasOnCreate = true;
            return new CreateActivityAdvice(this, visitor, access, name, descriptor);
         }
         if(this.interactEnabled && name.equals("onCreateView") && descriptor.equals("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;")) {
            this.hasOnCreateView = true;
            return new CreateViewAdvice(this, visitor, access, name, descriptor);
         }
         // finish is wrapped only outside the listed fragment superclasses, matching the check
         // that generates it in visitEnd.
         if(name.equals("finish") && descriptor.equals("()V") && !this.fragmentSuperClasses.contains(this.superName)) {
            this.hasFinish = true;
            return new FinishActivityAdvice(this, visitor, access, name, descriptor);
         }
         if(this.interactEnabled && name.equals("onStart") && descriptor.equals("()V")) {
            this.hasOnStart = true;
            return new StartActivityAdvice(this, visitor, access, name, descriptor);
         }
         // onResume, onPause and onStop are wrapped whatever the feature flags are.
         if(name.equals("onResume") && descriptor.equals("()V")) {
            this.hasOnResume = true;
            return new ResumeActivityAdvice(this, visitor, access, name, descriptor);
         }
         if(name.equals("onPause") && descriptor.equals("()V")) {
            this.hasOnPause = true;
            return new PauseActivityAdvice(this, visitor, access, name, descriptor);
         }
         if(name.equals("onStop") && descriptor.equals("()V")) {
            this.hasOnStop = true;
            return new StopActivityAdvice(this, visitor, access, name, descriptor);
         }
         // There is no has-flag here, because onOptionsItemSelected is never generated; it is only
         // wrapped when the class declares it.
         if(this.crashEnabled && name.equals("onOptionsItemSelected") && descriptor.equals("(Landroid/view/MenuItem;)Z")) {
            return new OptionsItemSelectedAdvice(this, visitor, access, name, descriptor);
         }
         return visitor;
      }
      // A null downstream visitor or a native method skips instrumentation and sets no has-flag.
      return visitor;
   }

   public final void visitEnd() {
      // With instrumentation disabled, the context is still marked modified before the end of the
      // class is forwarded.
      if(!this.instrumentEnabled) {
         this.context.markModified();
         super.visitEnd();
         return;
      }

      // generate overrides for lifecycle methods the class does not declare itself
      MethodVisitor visitor;
      // The generated onCreate wraps super.onCreate(bundle) between startTraceActivity and
      // endTraceActivity. Each is given getClass().getName(), for example com.x.MainActivity.
      if(this.interactEnabled && !this.hasOnCreate) {
         visitor = this.cv.visitMethod(ACC_PUBLIC, "onCreate", "(Landroid/os/Bundle;)V", null, null);
         visitor.visitCode();
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         visitor.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "startTraceActivity", "(Ljava/lang/String;)V", false);
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitVarInsn(ALOAD, 1);
         // INVOKESPECIAL on superName runs the nearest inherited implementation, so the
         // superclass's onCreate still runs between the two traces.
         visitor.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreate", "(Landroid/os/Bundle;)V", false);
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         visitor.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "endTraceActivity", "(Ljava/lang/String;)V", false);
         visitor.visitInsn(RETURN);
         // The stack peaks at 2, holding this and the bundle before the super call. The 2 locals
         // are this and the bundle.
         visitor.visitMaxs(2, 2);
         visitor.visitEnd();
      }

      // This applies only to the listed fragment superclasses. The generated onCreateView just
      // passes its three arguments to super and returns its View, with no ActivityInfo calls.
      if(this.interactEnabled && !this.hasOnCreateView && this.fragmentSuperClasses.contains(this.superName)) {
         visitor = this.cv.visitMethod(ACC_PUBLIC, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", null, null);
         visitor.visitCode();
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitVarInsn(ALOAD, 1);
         visitor.visitVarInsn(ALOAD, 2);
         visitor.visitVarInsn(ALOAD, 3);
         visitor.visitMethodInsn(INVOKESPECIAL, this.superName, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", false);
         visitor.visitInsn(ARETURN);
         // The 4 stack slots hold this plus three arguments, and the 4 locals are this and the
         // three parameters.
         visitor.visitMaxs(4, 4);
         visitor.visitEnd();
      }

      // Non-fragment classes get a finish that calls super.finish() first and only then
      // ActivityInfo.finishActivity with the class name.
      if(!this.hasFinish && !this.fragmentSuperClasses.contains(this.superName)) {
         visitor = this.cv.visitMethod(ACC_PUBLIC, "finish", "()V", null, null);
         visitor.visitCode();
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKESPECIAL, this.superName, "finish", "()V", false);
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         visitor.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "finishActivity", "(Ljava/lang/String;)V", false);
         visitor.visitInsn(RETURN);
         // The stack never exceeds 1: this is replaced by its Class, and the Class by the name
         // string.
         visitor.visitMaxs(1, 1);
         visitor.visitEnd();
      }

      // onStart reports getSimpleName rather than getName, so com.x.MainActivity is traced as
      // MainActivity, both before and after super.onStart.
      if(this.interactEnabled && !this.hasOnStart) {
         visitor = this.cv.visitMethod(ACC_PUBLIC, "onStart", "()V", null, null);
         visitor.visitCode();
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
         visitor.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "onStartTrace", "(Ljava/lang/String;)V", false);
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKESPECIAL, this.superName, "onStart", "()V", false);
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
         visitor.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "endStartTrace", "(Ljava/lang/String;)V", false);
         visitor.visitInsn(RETURN);
         visitor.visitMaxs(1, 1);
         visitor.visitEnd();
      }

      // onResume is generated whatever interactEnabled is; only its closing endResumeTrace depends
      // on it.
      if(!this.hasOnResume) {
         visitor = this.cv.visitMethod(ACC_PUBLIC, "onResume", "()V", null, null);
         visitor.visitCode();
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         // The name is pushed twice, so resumeActivity gets the same string in both parameters.
         // This is why the max stack is 2.
         visitor.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "resumeActivity", "(Ljava/lang/String;Ljava/lang/String;)V", false);
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKESPECIAL, this.superName, "onResume", "()V", false);
         if(this.interactEnabled) {
            visitor.visitVarInsn(ALOAD, 0);
            visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
            visitor.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "endResumeTrace", "(Ljava/lang/String;)V", false);
         }

         visitor.visitInsn(RETURN);
         visitor.visitMaxs(2, 1);
         visitor.visitEnd();
      }

      // onStop calls super first and then stopActivity, which takes no class name.
      if(!this.hasOnStop) {
         visitor = this.cv.visitMethod(ACC_PUBLIC, "onStop", "()V", null, null);
         visitor.visitCode();
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKESPECIAL, this.superName, "onStop", "()V", false);
         visitor.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "stopActivity", "()V", false);
         visitor.visitInsn(RETURN);
         visitor.visitMaxs(1, 1);
         visitor.visitEnd();
      }

      // onPause reports pauseActivity with the class name before super.onPause runs, the reverse
      // of onStop's order.
      if(!this.hasOnPause) {
         visitor = this.cv.visitMethod(ACC_PUBLIC, "onPause", "()V", null, null);
         visitor.visitCode();
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
         visitor.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
         visitor.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/ActivityInfo", "pauseActivity", "(Ljava/lang/String;)V", false);
         visitor.visitVarInsn(ALOAD, 0);
         visitor.visitMethodInsn(INVOKESPECIAL, this.superName, "onPause", "()V", false);
         visitor.visitInsn(RETURN);
         visitor.visitMaxs(3, 3);
         visitor.visitEnd();
      }

      // The context is marked whether or not any override was actually generated.
      this.context.markModified();
      super.visitEnd();
   }
}
