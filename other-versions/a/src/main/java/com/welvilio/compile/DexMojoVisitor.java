/*
 * Copies the Maven DexMojo class to the given writer and wraps every method named runDex with
 * RunDexAdapter, which adds entry code. It also passes the method's generic signature so the
 * adapter can log it. All other methods pass through unchanged.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.BuildLogger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class DexMojoVisitor extends ClassVisitor {
	BuildLogger logger;
	
	public DexMojoVisitor(ClassVisitor cv, BuildLogger logger) {
		super(Opcodes.ASM5);
		// The delegate is set on the inherited field; visitMethod calls cv directly, so it must be
		// non-null.
		this.cv = cv;
		this.logger=logger;
	}

	@Override
	public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		final MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

		if(name.equals("runDex")){
			return new RunDexAdapter(this, mv, access, name, desc, signature);
		}
		
		return mv;
	}

	

}
