/*
 * Injects a call at the start of the wrapped method:
 * CrashTrail.getInstance().onPageSelectedEnter(int, Object). It passes the method's first int
 * argument and a class literal chosen from the owning visitor's outer, inner or own class name.
 * The call returns void and consumes everything it pushes, so the original body starts with an
 * empty stack.
 */
package com.welvilio.compile.instrument;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class PageSelectAdapter extends AdviceAdapter {

    private ListenerClassVisitor owner;

    protected PageSelectAdapter(ListenerClassVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
		this.owner = owner;
        // Injected instructions are written straight to the delegate, so they do not pass through
        // this adapter's own visit methods.
        this.mv = mv;
	}
	
	@Override
	protected final void onMethodEnter() {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
        // Slot 0 is this, so slot 1 is the first declared argument, the int of an (I)V callback.
        mv.visitVarInsn(Opcodes.ILOAD, 1);

        // The outer class name wins, then the inner name, then the visited class. For example,
        // outerClassName a/Main loads the literal of type La/Main; even when the visited class is
        // a/Main$1.
        if(owner.outerClassName != null){
            mv.visitLdcInsn(Type.getType("L" + owner.outerClassName+ ";"));
        }else if(owner.innerClassName != null){
            mv.visitLdcInsn(Type.getType("L" + owner.innerClassName+ ";"));
        }else{
            mv.visitLdcInsn(Type.getType("L" + owner.className+ ";"));
        }

        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);

	}



}
