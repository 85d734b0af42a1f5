/*
 * Copies the dx dexer's Main class to the given writer and wraps every method named processClass
 * with ProcessClassAdapter, which adds entry code before the method body. All other methods pass
 * through unchanged.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.BuildLogger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class DexMainVisitor extends ClassVisitor {
	BuildLogger logger;
	
	public DexMainVisitor(ClassVisitor cv, BuildLogger logger) {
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
		
		// This matches by name only, so every processClass overload is wrapped.
		if(name.equals("processClass")) {
			return new ProcessClassAdapter(this, mv, access, name, desc);
		}
		return mv;
	}

	

}
