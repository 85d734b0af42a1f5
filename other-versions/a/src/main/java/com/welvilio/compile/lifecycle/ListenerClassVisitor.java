/*
 * Forwards a class to the next visitor while recording three names: its own name, an enclosing
 * class from visitOuterClass, and an outer name from visitInnerClass. Five listener callbacks are
 * each matched by name and exact descriptor, and only in non-native methods. For a match, it first
 * trims those names at the first '$' and then returns an adapter that injects an entry call. The
 * adapters read the three package-private name fields directly. When the class ends, the
 * ClassContext is told the class is done.
 */
package com.welvilio.compile.lifecycle;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.BuildLogger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

public final class ListenerClassVisitor extends ClassVisitor {
	private ClassContext recorder;
    /**
     * Set only when the enclosing owner is non-null and contains '/'.
     */
    String outerClassName;
    /**
     * Set from an inner-class entry whose outer name is a substring of this class's own name.
     */
    String innerClassName;
	/**
	 * Set in visit, which ASM calls before visitInnerClass; the contains check there depends on
	 * that order.
	 */
	String className;

	public ListenerClassVisitor(ClassVisitor cv, ClassContext recorder, BuildLogger logger) {
		super(Opcodes.ASM5,cv);
		this.recorder = recorder;
	}

	@Override
	public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.className = name;

		super.visit(version, access, name, signature, superName, interfaces);
	}

    @Override
	public final void visitOuterClass(String owner, String name, String desc) {
        // For example, com/x/Main is kept, while null or a name without '/' leaves the field
        // unchanged.
        if(!(owner == null || !owner.contains("/"))){
            outerClassName = owner;
        }
        super.visitOuterClass(owner, name, desc);

    }

    @Override
	public final void visitInnerClass(String name, String outerName, String innerName, int access) {
		
		// For example, the class a/Main$1 with an entry whose outerName is a/Main records a/Main.
		if((outerName!=null)&&className.contains(outerName)){
            innerClassName = outerName;
        }
		super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
	public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);


		// A non-negative access value masked with ACC_NATIVE is either 0 or positive, so this test
		// passes only when the native bit is clear. A null mv means the next visitor dropped the
		// method.
		if(mv != null && (access & Opcodes.ACC_NATIVE) <= 0 ) {
            if(name.equals("onPageSelected") && desc.equals("(I)V")){
            	// Trimming runs before each adapter is built, so the adapter's class literal uses
            	// the top-level name.
            	stripInnerSuffixes();
            	return new OnPageSelectedAdapter(this, mv, access, name, desc);
			}else if(name.equals("onItemClick") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")){
				stripInnerSuffixes();
                return new OnItemClickAdapter(this, mv, access, name, desc);
            }else if(name.equals("onItemSelected") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V")){
                stripInnerSuffixes();
                return new OnItemSelectedAdapter(this, mv, access, name, desc);
            }else if(name.equals("onClick") && desc.equals("(Landroid/view/View;)V")){
                stripInnerSuffixes();
                return new OnClickAdapter(this, mv, access, name, desc);
            }else if(name.equals("onMenuItemClick") && desc.equals("(Landroid/view/MenuItem;)Z")){
                stripInnerSuffixes();
                return new OnMenuItemClickAdapter(this, mv, access, name, desc);
            }
		}




		return mv;
	}

    /**
     * Cuts each recorded name at its first '$', so a/Main$Inner$1 becomes a/Main. Running it again
     * on a trimmed name changes nothing.
     */
    private void stripInnerSuffixes(){
        if(outerClassName != null && outerClassName.contains("$")){
            int index = outerClassName.indexOf("$");
            outerClassName = outerClassName .substring(0, index);
        }
        if(innerClassName != null && innerClassName.contains("$")){
            int index = innerClassName.indexOf("$");
            innerClassName = innerClassName.substring(0, index);
        }
    }

	@Override
	public final void visitEnd() {
		// endClass runs before visitEnd is forwarded down the chain.
		recorder.endClass();
		super.visitEnd();
	}
	


}
