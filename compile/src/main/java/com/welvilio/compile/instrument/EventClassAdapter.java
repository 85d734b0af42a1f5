/*
 * Selects Android UI callback methods by exact name and descriptor and wraps each one in an entry
 * adapter that first calls into the agent's CrashTrail. Other methods pass through untouched.
 * visitEnd marks the shared ClassContext as modified for every class this visitor sees.
 */
package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * 事件分类钩子
 */
public final class EventClassAdapter extends ClassVisitor {

    private ClassContext context;

    public EventClassAdapter(ClassVisitor cv, ClassContext context,
                             Logger logger) {
        super(Opcodes.ASM5, cv);
        this.context = context;
    }

    @Override
    public final void visit(int v, int access, String name, String sig,
                            String superName, String[] impl) {
        super.visit(v, access, name, sig, superName, impl);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc,
                                           String sig, String[] impl) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, sig, impl);
        // Native methods have no body to instrument, and a null visitor means the next visitor
        // dropped the method, so both are returned as is.
        if (mv == null || (access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        }
        // Both the name and the descriptor must match, so an overload such as onClick with other
        // parameters is left alone. Only the first matching branch wraps the method.
        if (name.equals("onPageSelected") && desc.equals("(I)V")) {
            return new PageSelectedAdapter(this, mv, access, name, desc);
        } else if (name.equals("onItemClick")
                && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
            return new ItemClickAdapter(this, mv, access, name, desc);
        } else if (name.equals("onItemSelected")
                && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")) {
            return new ItemSelectedAdapter(this, mv, access, name, desc);
        } else if (name.equals("onClick") && desc.equals("(Landroid/view/View;)V")) {
            return new ClickEnterAdapter(this, mv, access, name, desc);
        } else if (name.equals("onMenuItemClick") && desc.equals("(Landroid/view/MenuItem;)Z")) {
            return new MenuItemClickAdapter(this, mv, access, name, desc);
        }
        return mv;
    }

    @Override
    public final void visitEnd() {
        // Runs whether or not any method was wrapped.
        this.context.markModified();
        super.visitEnd();
    }
}
