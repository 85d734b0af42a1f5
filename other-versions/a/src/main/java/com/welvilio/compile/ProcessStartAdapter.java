/*
 * At entry to ProcessBuilder.start, emits a call to the dispatcher with the key for
 * ProcessBuilder.start and the method's arguments packed into one Object array. It then continues
 * with the original body.
 */
package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public final class ProcessStartAdapter extends AdviceAdapter implements Opcodes {

	private ProcessBuilderVisitor owner;
	private String className = null;

	protected ProcessStartAdapter(ProcessBuilderVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc) {
		super(ASM5, methodVisitor, access, name, desc);
		this.owner = owner;
		this.className = name;

	}

	@Override
	protected final void onMethodEnter() {
		owner.logger.debug("--------------java porcess start--------------");
		
		MethodAdviceBuilder ab=new MethodAdviceBuilder(this); 
		ab
		.loadDispatcher()
		.loadDispatcherKey(MyPremain.getClassInvokerPath("java/lang/ProcessBuilder", className))
		.loadArgsFrom(new Runnable[]{
			new Runnable(){
				@Override
				public void run() {
					loadArgArray();
				} 
			}
		})
		.finishInvoke();
		
		super.onMethodEnter();
	}

	

	

}
