/*
 * At entry to onMenuItemClick(MenuItem), injects
 * CrashTrail.getInstance().onMenuItemClickEnter(item, classLiteral). The class literal comes from
 * the owner's outer name, then its inner name, then the visited class name. The void call consumes
 * everything pushed, so the boolean-returning body starts unchanged.
 */
package com.welvilio.compile.lifecycle;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

final class OnMenuItemClickAdapter extends AdviceAdapter {

    private ListenerClassVisitor owner;

    protected OnMenuItemClickAdapter(ListenerClassVisitor owner, MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM5, mv, access, name, desc);
		this.owner = owner;
        // Injected instructions go straight to the delegate, so they bypass this adapter's visit
        // methods.
        this.mv = mv;
	}
	
	@Override
	protected final void onMethodEnter() {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
        // Slot 1 is the MenuItem argument, which the target descriptor receives as Object.
        mv.visitVarInsn(Opcodes.ALOAD, 1);

        // The first non-null name wins. For example, with only className a/Menu$2 set, the literal
        // is La/Menu$2;, since trimming touches only the outer and inner names.
        if(owner.outerClassName != null){
            mv.visitLdcInsn(Type.getType("L" + owner.outerClassName+ ";"));
        }else if(owner.innerClassName != null){
            mv.visitLdcInsn(Type.getType("L" + owner.innerClassName+ ";"));
        }else{
            mv.visitLdcInsn(Type.getType("L" + owner.className+ ";"));
        }

        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false); 
	}



}
