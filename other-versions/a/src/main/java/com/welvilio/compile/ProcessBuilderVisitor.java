/*
 * Copies java.lang.ProcessBuilder to the given writer and wraps each method named start with
 * ProcessStartAdapter, which adds entry code. All other methods pass through unchanged.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.BuildLogger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class ProcessBuilderVisitor extends ClassVisitor {
	BuildLogger logger;
	
	public ProcessBuilderVisitor(ClassVisitor cv, BuildLogger logger) {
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

		// This matches by name only, so every method called start is wrapped.
		if(name.equals("start")) {
			return new ProcessStartAdapter(this, mv, access, name, desc);
		}
		return mv;
	}

	

}
