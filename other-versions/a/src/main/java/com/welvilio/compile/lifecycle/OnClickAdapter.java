/*
 * At entry to onClick(View), injects CrashTrail.getInstance().onClickEventEnter(view,
 * classLiteral). The class literal comes from the owning visitor: the outer class first, then the
 * inner class, then the visited class. The call returns void and consumes all it pushes, so the
 * original body starts with an empty stack.
 */
package com.welvilio.compile.lifecycle;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class OnClickAdapter extends AdviceAdapter {

    private ListenerClassVisitor owner;

    protected OnClickAdapter(ListenerClassVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
		this.owner = owner;
        // Injected instructions go straight to the delegate, so they skip this adapter's own visit
        // methods.
        this.mv = mv;
	}
	
	@Override
	protected final void onMethodEnter() {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
        // Slot 0 is this, so slot 1 is the View argument.
        mv.visitVarInsn(Opcodes.ALOAD, 1);

        // For example, a/Main$1 with outerClassName a/Main loads the literal of type La/Main;.
        if(owner.outerClassName != null){
            mv.visitLdcInsn(Type.getType("L" + owner.outerClassName+ ";"));
        }else if(owner.innerClassName != null){
            mv.visitLdcInsn(Type.getType("L" + owner.innerClassName+ ";"));
        }else{
            mv.visitLdcInsn(Type.getType("L" + owner.className+ ";"));
        }

        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
	}



}
