/*
 * Rewrites method calls in one method body using member rules held in the shared ClassContext. A
 * static call that matches a rule is swapped for the rule's hook, and a matching constructor call
 * is replaced by a static hook call. A matching instance call gets a runtime type check that
 * chooses between the hook and the original. Unmatched calls may get a resolved static call
 * appended. NEW and DUP are tracked so constructor rewriting knows which object references to
 * drop.
 */
package com.welvilio.compile.instrument;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.ClassWriteDispatcher;
import com.welvilio.compile.MemberSignature;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.Label;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.GeneratorAdapter;
import com.welvilio.objectweb.asm.commons.Method;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Rewrites call sites found in the member rules. The first match replaces the call with a static
 * hook; if nothing is replaced, resolve may append a static call after the original.
 */
final class WebViewMethodAdapter extends GeneratorAdapter {

    private final ClassContext context;
    private boolean newSeen = false;
    /**
     * Records whether a DUP was visited since the latest NEW. With the usual NEW, DUP, args,
     * INVOKESPECIAL shape, it means a second reference to the new object is on the stack.
     */
    private boolean dupSeen = false;

    public WebViewMethodAdapter(
            MethodVisitor mv, int access, String name, String desc,
            ClassContext context, Logger logger) {
        super(Opcodes.ASM5, mv, access, name, desc);

        this.context = context;
    }

    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // Dynamic call sites pass through unchanged, bypassing both the rules and the resolve
        // fallback.
        if (opcode == Opcodes.INVOKEDYNAMIC) {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            return;
        }
        boolean handled = false;
        // With the WebViewClient hook off, setWebViewClient(WebViewClient) skips rule matching but
        // may still be resolved below.
        if (!(name.equals("setWebViewClient") && desc.equals("(Landroid/webkit/WebViewClient;)V")
            && !ClassWriteDispatcher.enableWebViewClientHook)) {
            ArrayList<MemberSignature> matched = this.context.findMatches(owner, name, desc);
            if (!matched.isEmpty()) {
                Iterator<MemberSignature> iterator = matched.iterator();
                // only the first match is applied
                if (iterator.hasNext()) {
                    MemberSignature sig = iterator.next();
                    // An INVOKESPECIAL on another class, such as a super call or another type's
                    // constructor, is not replaced. As a result, the constructor branch only sees
                    // constructors of the visited class.
                    boolean foreignSpecial = opcode == Opcodes.INVOKESPECIAL
                            && !owner.equals(this.context.getName());
                    if (foreignSpecial) {
                        // left to the resolve fallback below
                    } else if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
                        Method target = new Method(name, desc);
                        if (this.context.getSuperClassName() != null &&
                                this.context.getSuperClassName().equals(owner)) {
                            // left to the resolve fallback below
                        } else {
                            // Arguments go into fresh locals last first, since the last argument
                            // is on top. For new T(a, b) compiled as NEW, DUP, a, b,
                            // INVOKESPECIAL, the stack [ref, ref, a, b] becomes [ref, ref], and
                            // both POPs empty it. Then a and b are reloaded, and the hook's result
                            // stands where the new object would be.
                            int[] locals = new int[target.getArgumentTypes().length];
                            for (int i = locals.length - 1; i >= 0; i--) {
                                locals[i] = this.newLocal(target.getArgumentTypes()[i]);
                                this.storeLocal(locals[i]);
                            }
                            this.visitInsn(Opcodes.POP);
                            if (this.newSeen && this.dupSeen) {
                                this.visitInsn(Opcodes.POP); // pop the dup
                            }
                            for (int local : locals) {
                                this.loadLocal(local);
                            }
                            // Calling super keeps the emitted hook from re-entering this override
                            // and being matched again.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, sig.getOwner(), sig.getName(),
                                    sig.getDescriptor(), false);
                            // without a dup the hook's result is not needed
                            if (this.newSeen && !this.dupSeen) {
                                this.visitInsn(Opcodes.POP);
                            }
                            this.context.markModified();
                            handled = true;
                        }
                    } else {
                        if (opcode == Opcodes.INVOKESTATIC) {
                            // The original arguments already lie on the stack in order, so the
                            // hook consumes them directly.
                            super.visitMethodInsn(opcode, sig.getOwner(), sig.getName(),
                                    sig.getDescriptor(), false);
                        } else {
                            // The hook's first parameter must be the receiver type. A matching
                            // receiver is cast and passed to the hook; otherwise the original call
                            // runs. Both paths join at joinLabel.
                            Method me = new Method(sig.getName(), sig.getDescriptor());
                            Method origin = new Method(name, desc);
                            // Storing the arguments exposes the receiver. For r.m(x, y), [r, x, y]
                            // becomes [r], and dup gives [r, r]. instanceOf and IFNE then consume
                            // the copy, leaving [r] on either path.
                            int[] locals = new int[origin.getArgumentTypes().length];
                            for (int i = locals.length - 1; i >= 0; i--) {
                                locals[i] = this.newLocal(origin.getArgumentTypes()[i]);
                                this.storeLocal(locals[i]);
                            }
                            this.dup();
                            this.instanceOf(me.getArgumentTypes()[0]);
                            Label hookLabel = new Label();
                            this.visitJumpInsn(Opcodes.IFNE, hookLabel);
                            for (int local : locals) {
                                this.loadLocal(local);
                            }
                            super.visitMethodInsn(opcode, owner, name, desc, itf);
                            Label joinLabel = new Label();
                            this.visitJumpInsn(Opcodes.GOTO, joinLabel);
                            this.visitLabel(hookLabel);
                            this.checkCast(me.getArgumentTypes()[0]);
                            for (int local : locals) {
                                this.loadLocal(local);
                            }
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, sig.getOwner(), sig.getName(),
                                    sig.getDescriptor(), false);
                            // Both paths must reach this point with the same stack, so the hook's
                            // return type has to match the original method's.
                            this.visitLabel(joinLabel);
                        }
                        this.context.markModified();
                        handled = true;
                    }
                }
            }
        }
        if (!handled) {
            // Reached when no rule applied, including a foreign INVOKESPECIAL and the disabled
            // setWebViewClient case. A resolution keeps the original call and adds a static call
            // right after it.
            MemberSignature resolved = this.context.resolve(new MemberSignature(owner, name, desc));
            if (resolved != null) {
                super.visitMethodInsn(opcode, owner, name, desc, itf);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, resolved.getOwner(), resolved.getName(),
                        resolved.getDescriptor(), false);
                this.context.markModified();
                handled = true;
            }
            if (!handled) {
                super.visitMethodInsn(opcode, owner, name, desc, itf);
            }
        }
    }

    @Override
    public final void visitTypeInsn(int opcode, String type) {
        // Each NEW starts a new tracking window: newSeen is set and any earlier DUP is forgotten.
        if (opcode == Opcodes.NEW) {
            this.newSeen = true;
            this.dupSeen = false;
        }
        super.visitTypeInsn(opcode, type);
    }

    @Override
    public final void visitInsn(int opcode) {
        if (opcode == Opcodes.DUP) {
            this.dupSeen = true;
        }
        super.visitInsn(opcode);
    }
}
