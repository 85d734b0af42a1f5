/*
 * At entry to preDexLibraries, emits bytecode that calls the shared dispatcher. The call carries
 * the key built for DexExecTask.preDexLibraries and the arguments named in the method's
 * descriptor. It then continues with the original body, with debug lines logged around the code
 * generation.
 */
package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public final class PreDexLibrariesAdapter extends AdviceAdapter implements Opcodes {

	private DexExecTaskVisitor owner;
	/**
	 * Holds the method name rather than a class name; it is used only in the log lines.
	 */
	private String className = null;

	protected PreDexLibrariesAdapter(DexExecTaskVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc) {
		super(Opcodes.ASM5, methodVisitor, access, name, desc);
		this.owner = owner;
		this.className = name;
	}

	@Override
	protected final void onMethodEnter() {
			
		owner.logger.debug(className+"-------------- hook start--------------"+methodDesc);
		
		MethodAdviceBuilder ab=new MethodAdviceBuilder(this); 
		// The order is fixed: the dispatcher, then the key, then the arguments must be on the
		// stack before the invoke is emitted.
		ab
		.loadDispatcher()
		.loadDispatcherKey(MyPremain.getClassInvokerPath("com/android/ant/DexExecTask", "preDexLibraries"))
		.loadArgsForDesc(methodDesc)
		.invokeDispatcher(false);
		owner.logger.debug(className+"-------------- hook end --------------"+methodDesc);
		super.onMethodEnter();
	}

	

}
