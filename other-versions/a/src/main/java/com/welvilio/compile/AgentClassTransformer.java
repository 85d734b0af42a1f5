/*
 * A java.lang.instrument transformer that rewrites a fixed set of classes as the JVM loads them:
 * ProcessBuilder, the dx dexer Main, the Ant DexExecTask and MultiDexExecTask, and the Maven
 * DexMojo. For each match it parses the bytes with ASM and routes them through a visitor that
 * wraps selected methods. It then returns the rewritten bytes. Any other class yields null, which
 * tells the JVM to keep the class unchanged. Loading either Ant task also sets a static flag on
 * MyPremain.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.BuildLogger;
import com.welvilio.objectweb.asm.ClassReader;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.ClassWriter;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

final class AgentClassTransformer implements ClassFileTransformer {
	private BuildLogger logger;
	
	public AgentClassTransformer(BuildLogger logger){
		this.logger=logger;
	}

	@Override
	public final byte[] transform(ClassLoader loader, String className, @SuppressWarnings("rawtypes") Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer){
		// ProcessBuilder needs an exact name match, while the later branches use contains, so any
		// class whose name includes those paths also matches.
		if(className.equals("java/lang/ProcessBuilder")){
			ClassReader cr = new ClassReader(classfileBuffer);
			// Passing the reader lets the writer copy unchanged methods directly. COMPUTE_MAXS
			// recomputes the stack and local sizes after the injected code is added.
			ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);

			ClassVisitor cv = new ProcessBuilderVisitor(cw,logger);		
			// EXPAND_FRAMES is required by the AdviceAdapter-based method adapters that these
			// visitors create.
			cr.accept(cv, ClassReader.EXPAND_FRAMES);
			return cw.toByteArray();
		}else if(className.contains("com/android/dx/command/dexer/Main")){
			ClassReader cr = new ClassReader(classfileBuffer);
			ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);

			ClassVisitor cv = new DexMainVisitor(cw,logger);
			cr.accept(cv, ClassReader.EXPAND_FRAMES);
			return cw.toByteArray();
		}else if(className.contains("com/android/ant/DexExecTask")){
			// The flag is set before the class is rewritten, and it is set for either Ant dex
			// task.
			MyPremain.antDexTaskLoaded = true;

			ClassReader cr = new ClassReader(classfileBuffer);
			ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);

			ClassVisitor cv = new DexExecTaskVisitor(cw,logger);
			cr.accept(cv, ClassReader.EXPAND_FRAMES);
			return cw.toByteArray();
		}else if(className.contains("com/android/ant/MultiDexExecTask")){
			MyPremain.antDexTaskLoaded = true;

			ClassReader cr = new ClassReader(classfileBuffer);
			ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);

			ClassVisitor cv = new MultiDexExecTaskVisitor(cw,logger);
			cr.accept(cv, ClassReader.EXPAND_FRAMES);
			return cw.toByteArray();
		}else if(className.contains("com/jayway/maven/plugins/android/phase08preparepackage/DexMojo")){
			
			ClassReader cr = new ClassReader(classfileBuffer);
			ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);

			ClassVisitor cv = new DexMojoVisitor(cw,logger);
			cr.accept(cv, ClassReader.EXPAND_FRAMES);
			return cw.toByteArray();
		}
		return null;
	}
}
