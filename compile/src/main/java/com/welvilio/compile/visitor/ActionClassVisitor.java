/*
 * Rewrites compiled classes with ASM so that five Android UI callbacks report to CrashTrail before
 * their own code runs. visitMethod gets the downstream method visitor and, when both the name and
 * the exact JVM descriptor match a known callback, wraps it in an AdviceAdapter subclass. That
 * subclass's onMethodEnter emits CrashTrail.getInstance() and then the matching ...Enter method,
 * passing the callback's arguments and the receiver `this`. Every class that passes through is
 * marked modified in the shared ClassContext at visitEnd.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public class ActionClassVisitor extends ClassVisitor {
    /**
     * Shared per-class state; this visitor only ever calls markModified on it.
     */
    private ClassContext context;
    private String internalName;
    private String superName;
    private Logger log;


    public ActionClassVisitor(ClassVisitor cv, ClassContext context,Logger log) {
        // ASM5 is the API level; cv is the next visitor, so each call through super forwards the
        // event unchanged.
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.log=log;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        internalName = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The downstream visitor is fetched first, so the method stays in the output whether the
        // adapter or mv itself is returned. A null mv means the next visitor dropped the method,
        // and nothing is wrapped.
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // Native methods have no body to inject into, so they pass through. Matching also needs
        // the full descriptor, so an overload such as onClick(Object) is not instrumented.
        if (mv != null && (access & Opcodes.ACC_NATIVE) <= 0) {

            if (name.equals("onPageSelected") && desc.equals("(I)V")) {
                return new PageSelectedAdviceAdapter(mv, access, name, desc, signature, exceptions);
            } else if (name.equals("onItemClick") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
                return new ItemClickAdviceAdapter(mv, access, name, desc, signature, exceptions);
            } else if (name.equals("onItemSelected") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
                return new ItemSelectedAdviceAdapter(mv, access, name, desc, signature, exceptions);
            } else if (name.equals("onClick") && desc.equals("(Landroid/view/View;)V")) {
                return new ClickAdviceAdapter(mv, access, name, desc, signature, exceptions);
            } else if (name.equals("onMenuItemClick") && desc.equals("(Landroid/view/MenuItem;)Z")) {
                return new MenuItemClickAdviceAdapter(mv, access, name, desc, signature, exceptions);
            }
        }
        return mv;
    }

    @Override
    public void visitEnd() {
        // This runs for every visited class, whether or not any method matched.
        context.markModified();
        super.visitEnd();
    }


    /**
     * AdviceAdapter calls onMethodEnter at the start of the method body, so a method without code,
     * such as an abstract one, gets no injected call.
     */
    class PageSelectedAdviceAdapter extends AdviceAdapter {

        protected PageSelectedAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            // The CrashTrail instance is pushed first because it must sit below the arguments for
            // the INVOKEVIRTUAL that follows.
            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // Slot 0 holds this, so slot 1 is the int page index. The void call consumes all three
            // values, leaving the stack as it was on entry.
            mv.visitVarInsn(ILOAD, 1);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
        }
    }

    class ItemClickAdviceAdapter extends AdviceAdapter {

        protected ItemClickAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // For onItemClick(AdapterView, View, int, long), slot 1 is the AdapterView, slot 2 the
            // View and slot 3 the int position; the long id fills slots 4 and 5 and is not passed.
            mv.visitVarInsn(ALOAD, 2);
            mv.visitVarInsn(ILOAD, 3);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
        }
    }


    class ItemSelectedAdviceAdapter extends AdviceAdapter {

        protected ItemSelectedAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {

            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // This uses the same slots as onItemClick: the View from 2 and the position from 3.
            // Only the target method differs.
            mv.visitVarInsn(ALOAD, 2);
            mv.visitVarInsn(ILOAD, 3);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
        }
    }


    class ClickAdviceAdapter extends AdviceAdapter {

        protected ClickAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // Slot 1 is the View argument of onClick.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
        }
    }

    class MenuItemClickAdviceAdapter extends AdviceAdapter {

        protected MenuItemClickAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
        }

        @Override
        protected void onMethodEnter() {
            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // Slot 1 is the MenuItem, passed as Object to match the target descriptor. The
            // injected code runs only at entry, so the callback's boolean return value is
            // untouched.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
        }
    }

}
