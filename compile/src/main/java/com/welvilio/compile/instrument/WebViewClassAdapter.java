/*
 * Passes each method of a class through WebViewMethodAdapter, which rewrites call sites using the
 * rules in the shared ClassContext. Methods the context reports as cached by name and descriptor
 * are skipped.
 */
package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * Wraps each method body in WebViewMethodAdapter so that call sites listed in the member rules
 * are redirected; visit and visitEnd only delegate.
 */
public final class WebViewClassAdapter extends ClassVisitor {

    /**
     * Shared with every WebViewMethodAdapter created here; those adapters read rules from it and
     * mark it modified.
     */
    private final ClassContext context;
    private final Logger logger;

    public WebViewClassAdapter(ClassVisitor cv, ClassContext context, Logger logger) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.logger = logger;
    }

    @Override
    public final void visit(int v, int access, String name, String sig, String superName, String[] impl) {
        super.visit(v, access, name, sig, superName, impl);
    }

    @Override
    public final void visitEnd() {
        super.visitEnd();
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] impl) {
        // A cached method keeps the next visitor's MethodVisitor unwrapped, so none of its calls
        // are rewritten or resolved.
        if (this.context.isCached(name, desc)) {
            return super.visitMethod(access, name, desc, signature, impl);
        }
        return new WebViewMethodAdapter(super.visitMethod(access, name, desc, signature, impl),
                access, name, desc, this.context, this.logger);
    }
}
