package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class WebViewPageFinishedAdapter extends AdviceAdapter {

    private WebViewClientClassVisitor clientVisitor;

    protected WebViewPageFinishedAdapter(WebViewClientClassVisitor wcv, MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
        this.clientVisitor = wcv;
        this.mv = mv;
    }

    @Override
    protected final void onMethodEnter() {
    }

    /**
     * Called before each return and each athrow, so the hook also runs when the method throws. The
     * first argument is a class literal: outerClassName if set, else innerClassName, else
     * className.
     */
    @Override
    protected final void onMethodExit(int opcode) {
        if (this.clientVisitor.outerClassName != null) {
            mv.visitLdcInsn(Type.getType("L" + this.clientVisitor.outerClassName + ";"));
        } else if (this.clientVisitor.innerClassName != null) {
            mv.visitLdcInsn(Type.getType("L" + this.clientVisitor.innerClassName + ";"));
        } else {
            mv.visitLdcInsn(Type.getType("L" + this.clientVisitor.className + ";"));
        }
        // Slot 1 is the first parameter only in an instance method; the call passes it as the
        // WebView.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC,
                "com/welvilio/agent/android/instrumentation/WebViewInstrumentation",
                "webViewPageFinished",
                "(Ljava/lang/Object;Landroid/webkit/WebView;)V", false);
    }
}
