/*
 * At entry to the dexer's processClass, calls the dispatcher with the method's arguments and casts
 * the returned value to byte[]. It then stores that value back into the second declared argument.
 * The rest of the method body therefore runs on whatever bytes the dispatcher returned, which
 * DexInvocationHandler reads from args[1].
 */
package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public final class ProcessClassAdapter extends AdviceAdapter implements Opcodes {

	private DexMainVisitor owner;
	/**
	 * Holds the method name, which is used both in the log line and as part of the dispatcher key.
	 */
	private String className = null;

	protected ProcessClassAdapter(DexMainVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc) {
		super(Opcodes.ASM5, methodVisitor, access, name, desc);
		this.owner = owner;
		this.className = name;
	}

	@Override
	protected final void onMethodEnter() {
			
		owner.logger.debug("--------------"+className+" start--------------");
		
		MethodAdviceBuilder ab=new MethodAdviceBuilder(this); 
		ab
		.loadDispatcher()
		.loadDispatcherKey(MyPremain.getClassInvokerPath("com/android/dx/command/dexer/Main", className))
		.loadArgsForDesc(methodDesc)
		.invokeDispatcher(false);
		
		// replace the class bytes argument with the returned byte array
		checkCast(Type.getType("[B"));
		// storeArg counts from the first declared argument and skips this, so index 1 is the
		// second parameter. A null result passes the cast, but a non-byte[] result throws
		// ClassCastException at run time.
		storeArg(1);
		
		
		super.onMethodEnter();
	}

	

	
	@Override
	public final void visitInsn(int opcode) {
	    super.visitInsn(opcode);
	}
	
	@Override
	protected final void onMethodExit(int opcode) {
	    super.onMethodExit(opcode);
	}

	@Override
	public final void visitEnd() {
	    super.visitEnd();
	}

}
