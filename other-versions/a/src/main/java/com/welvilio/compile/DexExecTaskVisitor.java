/*
 * Copies an Ant dex task class to the given writer and wraps two kinds of methods with adapters
 * that add entry code. Every method named preDexLibraries is wrapped, and runDx is wrapped only
 * with the (File, String, boolean) descriptor. All other methods are returned unchanged.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.BuildLogger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class DexExecTaskVisitor extends ClassVisitor {
	BuildLogger logger;

	public DexExecTaskVisitor(ClassVisitor cv, BuildLogger logger) {
		super(Opcodes.ASM5);
		// The delegate is stored on the inherited field instead of being passed to super.
		// visitMethod calls cv directly, so it must be non-null.
		this.cv = cv;
		this.logger = logger;
	}

	@Override
	public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		final MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

		// This matches on the name alone, so every overload of preDexLibraries is wrapped.
		if(name.equals("preDexLibraries")) {
			return new PreDexLibrariesAdapter(this, mv, access, name, desc);
		}
		if(name.equals("runDx")&&desc.equals("(Ljava/io/File;Ljava/lang/String;Z)V")){
			return new RunDxAdapter(this, mv, access, name, desc);
		}
		
		return mv;
	}

	

}
