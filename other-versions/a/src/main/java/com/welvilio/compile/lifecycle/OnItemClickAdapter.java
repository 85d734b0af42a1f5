/*
 * At entry to onItemClick, injects CrashTrail.getInstance().onItemClickEnter(view, position,
 * classLiteral). The class literal is taken from the owner's outer name, then its inner name, then
 * the visited class name. The call returns void and consumes everything pushed, so the stack is
 * balanced before the original body runs.
 */
package com.welvilio.compile.lifecycle;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class OnItemClickAdapter extends AdviceAdapter {

    private ListenerClassVisitor owner;

    protected OnItemClickAdapter(ListenerClassVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
		this.owner = owner;
        // Injected instructions go straight to the delegate, so they bypass this adapter's visit
        // methods.
        this.mv = mv;
	}
	
	@Override
	protected final void onMethodEnter() {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
        // For (AdapterView, View, int, long), slot 1 is the AdapterView, slot 2 the View and slot
        // 3 the int position. The AdapterView and the long id are not passed.
        mv.visitVarInsn(Opcodes.ALOAD, 2);
        mv.visitVarInsn(Opcodes.ILOAD, 3);

        // The first non-null name wins. For example, with no outer name but innerClassName a/Main,
        // the literal is La/Main;.
        if(owner.outerClassName != null){
            mv.visitLdcInsn(Type.getType("L" + owner.outerClassName+ ";"));
        }else if(owner.innerClassName != null){
            mv.visitLdcInsn(Type.getType("L" + owner.innerClassName+ ";"));
        }else{
            mv.visitLdcInsn(Type.getType("L" + owner.className+ ";"));
        }

        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);

	}



}
