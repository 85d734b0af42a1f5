/*
 * Instruments the same five Android callback signatures with entry calls to CrashTrail, but it
 * passes a Class constant in place of the receiver. visit stores the class's own internal name.
 * visitOuterClass and visitInnerClass capture enclosing-class names from the class file's
 * attributes. visitMethod trims those names to the part before the first '$' through
 * updateClassName and then returns an adapter. Each adapter reads the shared name fields when it
 * emits code, preferring outerClassOwner, then innerClassOuterName, then the class's own name.
 * Every visited class is marked modified at visitEnd.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public class InnerActionClassVisitor extends ClassVisitor {
    private ClassContext context;
    private String internalName;
    private String superName;
    /**
     * This is set only when the reported owner contains '/', i.e. has a package; for an owner in
     * the default package it stays null.
     */
    private String outerClassOwner;
    /**
     * This holds the outerName of an InnerClasses entry that occurs inside this class's name; a
     * later matching entry overwrites an earlier one.
     */
    private String innerClassOuterName;
    private Logger log;


    public InnerActionClassVisitor(ClassVisitor cv, ClassContext context, Logger log) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // ASM calls visit before visitOuterClass and visitInnerClass, so internalName is already
        // set when visitInnerClass reads it.
        internalName = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        if (owner != null && owner.contains("/")) {
            outerClassOwner = owner;
        }
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // The match is a plain substring test. For class com/x/Main$1, an entry whose outerName is
        // com/x/Main matches, and so does any outer name that appears anywhere within this class's
        // name.
        if (outerName != null && internalName.contains(outerName)) {
            //当前类名包含该外部类名时记录下来
            innerClassOuterName = outerName;
        }
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (mv != null && (access & Opcodes.ACC_NATIVE) <= 0) {
            if (name.equals("onPageSelected") && desc.equals("(I)V")) {
                // The fields are trimmed before the adapter is built. The adapter reads them
                // later, when the method body is visited, so it sees the trimmed values.
                updateClassName();
                return new PageSelectedAdviceAdapter(mv, access, name, desc, signature, exceptions);

            } else if (name.equals("onItemClick") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
                updateClassName();
                return new ItemClickAdviceAdapter(mv, access, name, desc, signature, exceptions);
            } else if (name.equals("onItemSelected") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
                updateClassName();
                return new ItemSelectedAdviceAdapter(mv, access, name, desc, signature, exceptions);
            } else if (name.equals("onClick") && desc.equals("(Landroid/view/View;)V")) {
                updateClassName();
                return new ClickAdviceAdapter(mv, access, name, desc, signature, exceptions);
            } else if (name.equals("onMenuItemClick") && desc.equals("(Landroid/view/MenuItem;)Z")) {
                updateClassName();
                return new MenuItemClickAdviceAdapter(mv, access, name, desc, signature, exceptions);
            }
        }
        return mv;
    }

    /**
     * 类名中含有 $1、$2 之类的后缀时，截取第一个 $ 之前的部分作为外部类名
     */
    private void updateClassName() {
        // For example, com/x/Main$Inner$1 becomes com/x/Main. The fields are changed in place, so
        // a later matching method in the same class finds no '$' and leaves them as they are.
        // internalName itself is never trimmed.
        if (outerClassOwner != null && outerClassOwner.contains("$")) {
            int index = outerClassOwner.indexOf("$");
            outerClassOwner = outerClassOwner.substring(0, index);
        }
        if (innerClassOuterName != null && innerClassOuterName.contains("$")) {
            int index = innerClassOuterName.indexOf("$");
            innerClassOuterName = innerClassOuterName.substring(0, index);
        }
    }

    @Override
    public void visitEnd() {
        // This runs for every visited class, even when no callback matched.
        context.markModified();
        super.visitEnd();
    }


    /**
     * The adapters are inner classes, so they read the enclosing visitor's name fields at emission
     * time and not at construction.
     */
    class PageSelectedAdviceAdapter extends AdviceAdapter {

        protected PageSelectedAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // Slot 1 is the int page index; slot 0 is this.
            mv.visitVarInsn(ILOAD, 1);
            // LDC of an object Type pushes a java.lang.Class. For example, Lcom/x/Main; loads
            // Main.class, which fills the Object parameter where ActionClassVisitor passes this.
            if (outerClassOwner != null) {
                mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
            } else if (innerClassOuterName != null) {
                mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
            } else {
                // As a fallback this uses the untrimmed own name, so com/x/Main$1 loads that class
                // itself when no enclosing name was recorded.
                mv.visitLdcInsn(Type.getType("L" + internalName + ";"));
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
        }
    }

    class ItemClickAdviceAdapter extends AdviceAdapter {

        protected ItemClickAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // Slot 1 is the AdapterView, slot 2 the View and slot 3 the int position; the long id
            // in slots 4 and 5 is not passed.
            mv.visitVarInsn(ALOAD, 2);
            mv.visitVarInsn(ILOAD, 3);
            if (outerClassOwner != null) {
                mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
            } else if (innerClassOuterName != null) {
                mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
            } else {
                mv.visitLdcInsn(Type.getType("L" + internalName + ";"));
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
        }

    }

    class ItemSelectedAdviceAdapter extends AdviceAdapter {

        protected ItemSelectedAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // These are the same slots as in onItemClick: the View from 2 and the position from 3.
            mv.visitVarInsn(ALOAD, 2);
            mv.visitVarInsn(ILOAD, 3);
            if (outerClassOwner != null) {
                mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
            } else if (innerClassOuterName != null) {
                mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
            } else {
                mv.visitLdcInsn(Type.getType("L" + internalName + ";"));
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
        }
    }


    class ClickAdviceAdapter extends AdviceAdapter {

        protected ClickAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // Slot 1 is the View argument of onClick.
            mv.visitVarInsn(ALOAD, 1);
            if (outerClassOwner != null) {
                mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
            } else if (innerClassOuterName != null) {
                mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
            } else {
                mv.visitLdcInsn(Type.getType("L" + internalName + ";"));
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);

        }
    }

    class MenuItemClickAdviceAdapter extends AdviceAdapter {

        protected MenuItemClickAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, name, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            mv.visitMethodInsn(INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            // Slot 1 is the MenuItem, passed as Object to match the target descriptor; the boolean
            // return value of the callback is untouched.
            mv.visitVarInsn(ALOAD, 1);
            if (outerClassOwner != null) {
                mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
            } else if (innerClassOuterName != null) {
                mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
            } else {
                mv.visitLdcInsn(Type.getType("L" + internalName + ";"));
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail",
                    "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);

        }
    }

}
