/*
 * Reads a class with ASM and records its internal name, superclass name, interface names and one
 * specific annotation descriptor into a shared ClassContext. No downstream visitor is passed to
 * the super constructor, so the class is not written out anywhere and every super call forwards
 * nothing. ASM calls visit before visitAnnotation, so the recorder always has the class name
 * before any annotation is added.
 */
package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.AnnotationVisitor;
import com.welvilio.objectweb.asm.Attribute;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class InstrumentedClassVisitor extends ClassVisitor{
	private final ClassContext recorder;

	public InstrumentedClassVisitor(ClassContext recorder, Logger logger) {
		// Without a delegate visitor, every super call below has no effect beyond the recording
		// done here.
		super(Opcodes.ASM5);
		this.recorder = recorder;
	}

	@Override
	public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		recorder.setName(name);
		recorder.setSuperClassName(superName);
		recorder.setInterfaces(interfaces);
		
		super.visit(version, access, name, signature, superName, interfaces);
	}


	@Override
	public final void visitAttribute(Attribute attribute) {
	}


	@Override
	public final AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		// Only this exact descriptor is recorded; any other annotation is ignored.
		if("Lcom/welvilio/agent/android/instrumentation/Instrumented;".equals(desc)) {
			recorder.addUnique(desc);
		}
		return super.visitAnnotation(desc, visible);
	}


	@Override
	public final void visitEnd() {

		super.visitEnd();
	}


	@Override
	public final void visitOuterClass(String owner, String name, String desc) {
		
	}


	@Override
	public final void visitSource(String source, String debug) {
		
	}

	@Override
	public final void visitInnerClass(String name, String outerName, String innerName, int access) {
		
	}



}
