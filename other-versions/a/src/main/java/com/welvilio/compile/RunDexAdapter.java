/*
 * At entry to DexMojo.runDex, emits a call to the dispatcher with the runDex key and the arguments
 * listed in the method's descriptor, before the original body runs.
 */
package com.welvilio.compile;

import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public final class RunDexAdapter extends AdviceAdapter implements Opcodes {

	protected RunDexAdapter(DexMojoVisitor owner, MethodVisitor methodVisitor, int access, String name, String desc,String signature) {
		super(Opcodes.ASM5, methodVisitor, access, name, desc);
		// Logs the descriptor and generic signature once for each wrapped method, when the adapter
		// is built.
		owner.logger.debug("desc:"+desc+",signature:"+signature);
	}

	@Override
	protected final void onMethodEnter() {
		MethodAdviceBuilder ab=new MethodAdviceBuilder(this); 
		ab
		.loadDispatcher()
		.loadDispatcherKey(MyPremain.getClassInvokerPath("com/jayway/maven/plugins/android/phase08preparepackage/DexMojo", "runDex"))
		.loadArgsForDesc(methodDesc)
		.invokeDispatcher(false);
		super.onMethodEnter();
	}


}
