/*
 * Rewrites Android activity and fragment classes during the build, as an ASM ClassVisitor in a
 * visitor chain. visit records the class and superclass names. visitMethod wraps each recognised
 * lifecycle method, matched by exact name and descriptor, in an adapter. visitEnd then emits
 * public overrides that call ActivityInfo for lifecycle methods the class did not declare. A class
 * counts as a fragment only when its direct superclass is in a fixed list. Three static maps,
 * shared by every instance, carry the names of final lifecycle methods from superclasses to
 * subclasses so visitEnd can skip regenerating them, so results depend on the order classes are
 * visited.
 */
package com.welvilio.compile.lifecycle;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.ClassWriteDispatcher;
import com.welvilio.compile.util.BuildLogger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

// Injects lifecycle tracing calls into Activity and Fragment subclasses, adding overrides where the class has none.
public final class LifecycleClassVisitor extends ClassVisitor implements Opcodes {
    /**
     * Copied from the dispatcher's listener flag at construction; it gates only the wrapping of
     * onOptionsItemSelected, not any generated method.
     */
    private final boolean optionsMenuEnabled;
    private BuildLogger logger;
    /**
     * Copied from the dispatcher's trace flag at construction. When false, visitMethod still wraps
     * finish, the activity onResume, onPause and onStop, and the fragment onResume and onPause.
     * visitEnd still generates finish, the activity onResume, onStop and onPause, and the fragment
     * onPause.
     */
    final boolean traceEnabled;
    private ClassContext context;
    /**
     * This and the other *Traced flags record that the class already has that lifecycle method,
     * either declared here (set in visitMethod) or declared final in a known superclass (set at
     * the start of visitEnd); a set flag stops visitEnd from generating that override, which would
     * otherwise duplicate a method or override a final one.
     */
    private boolean onCreateTraced;
    /**
     * Direct superclass internal name from visit, e.g. android/app/Fragment; it selects activity
     * or fragment handling and is the owner of every generated super call.
     */
    String superName;
    /**
     * Slash-separated name of the class being visited; key into the static maps and, with dots, a
     * constant passed to resumeActivity.
     */
    String internalName;
    private boolean fragmentOnCreateTraced;
    private boolean onCreateViewTraced;
    private boolean onPauseTraced;
    private boolean onStartTraced;
    private boolean onResumeTraced;
    private boolean onStopTraced;
    private boolean finishTraced;
    private boolean fragmentResumeTraced;
    private boolean fragmentPauseTraced;
    /**
     * Checked first in visitEnd; when false the class is finished without inheriting or generating
     * any method.
     */
    private boolean enabled;
    private boolean onViewCreatedTraced;

    /**
     * Only exact direct-superclass matches count: a class whose parent is itself a fragment
     * subclass defined elsewhere is not matched here and goes through the activity branches.
     */
    private ArrayList fragmentSuperclasses = new ArrayList(
            Arrays.asList(new String[]{"android/app/Fragment", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v4/app/ListFragment"}));
    /**
     * Class internal name to the names of lifecycle methods it declared final (filled by
     * recordOverride), extended in visitEnd with its superclass's list. Static, so it spans every
     * class visited by every instance.
     */
    private static HashMap traceMethodsByClass = new HashMap();
    /**
     * Class name to its superclass, recorded when a non-final lifecycle method is wrapped;
     * visitEnd treats a superclass found here as known.
     */
    private static HashMap superClassByClass = new HashMap();
    /**
     * Superclass name to one subclass that was visited before its superclass was known; a later
     * put for the same superclass replaces the earlier subclass.
     */
    private static HashMap subclassesBySuper = new HashMap();
    /**
     * Final lifecycle method names of this class; recordOverride stores this same list object in
     * traceMethodsByClass, so later additions show there too.
     */
    private ArrayList overriddenMethods = new ArrayList();
    private boolean hiddenChangedTraced;
    private boolean userVisibleHintTraced;
    private boolean activityCreatedTraced;
    private boolean destroyViewTraced;

    /**
     * Reads both dispatcher flags once, so changing them later does not affect a visitor already
     * built.
     */
    public LifecycleClassVisitor(ClassVisitor visitor, ClassContext context, BuildLogger buildLogger, boolean flag) {
        // The visitor rejects callbacks newer than ASM's API level 5.
        super(ASM5, visitor);
        this.optionsMenuEnabled = ClassWriteDispatcher.enableListenerInstrumentation;
        this.traceEnabled = ClassWriteDispatcher.enableTraceVisitor;
        this.onCreateTraced = false;
        this.fragmentOnCreateTraced = false;
        this.onCreateViewTraced = false;
        this.onPauseTraced = false;
        this.onStartTraced = false;
        this.onResumeTraced = false;
        this.onStopTraced = false;
        this.finishTraced = false;
        this.enabled = true;
        this.onViewCreatedTraced = false;
        this.context = context;
        logger = buildLogger;
        this.enabled = true;
    }

    @Override
    public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // ASM calls visit before any visitMethod, so the names are in place for the superclass
        // checks that follow.
        this.internalName = name;
        this.superName = superName;
        logger.info("\n\n||===>internalName : " + this.internalName + " ,superName : " + superName);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    /**
     * Lets the next visitor create the method first, then wraps its MethodVisitor for the first
     * rule the name, descriptor and superclass match; the chain is ordered, so a method matching
     * several rules gets only the first adapter. For example, onResume()V in a class extending
     * android/app/Fragment fails the activity onResume test and reaches the fragment resume
     * branch.
     */
    @Override
    public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // mv is null when a later visitor drops the method; then nothing is wrapped and that null
        // is returned.
        MethodVisitor mv = this.cv.visitMethod(access, name, descriptor, signature, exceptions);
        // native methods (ACC_NATIVE) are left alone
        if (mv != null && (access & 256) <= 0) {
            // Activity onCreate is matched only with tracing on and when the direct superclass is
            // not a fragment type.
            if (this.traceEnabled && name.equals("onCreate") && descriptor.equals("(Landroid/os/Bundle;)V") && !this.fragmentSuperclasses.contains(this.superName)) {
                this.onCreateTraced = true;
                // Records the name for subclasses when the method is final, or the superclass link
                // otherwise.
                this.recordOverride(access, name);
                return new ActivityOnCreateVisitor(this, mv, access, name, descriptor);
            }

            if (this.traceEnabled && name.equals("onCreate") && descriptor.equals("(Landroid/os/Bundle;)V") && this.fragmentSuperclasses.contains(this.superName)) {
                this.fragmentOnCreateTraced = true;
                this.recordOverride(access, name);
                return new FragmentCreateAdapter(this, mv, access, name, descriptor);
            }

            // No superclass check here, so any class with this exact signature is wrapped.
            if (this.traceEnabled && name.equals("onCreateView") && descriptor.equals("(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;")) {
                this.onCreateViewTraced = true;
                this.recordOverride(access, name);
                return new FragmentOnCreateViewVisitor(this, mv, access, name, descriptor);
            }

            // finish, and the activity onResume, onPause and onStop below, are wrapped even with
            // tracing off.
            if (name.equals("finish") && descriptor.equals("()V") && !this.fragmentSuperclasses.contains(this.superName)) {
                this.finishTraced = true;
                this.recordOverride(access, name);
                return new ActivityFinishVisitor(this, mv, access, name, descriptor);
            }


            if (this.traceEnabled && name.equals("onStart") && descriptor.equals("()V") && !this.fragmentSuperclasses.contains(this.superName)) {
                this.onStartTraced = true;
                this.recordOverride(access, name);
                return new ActivityOnStartVisitor(this, mv, access, name, descriptor);
            }

            if (name.equals("onResume") && descriptor.equals("()V") && !this.fragmentSuperclasses.contains(this.superName)) {
                this.onResumeTraced = true;
                this.recordOverride(access, name);
                return new ResumeAdviceAdapter(this, mv, access, name, descriptor);
            }

            if (name.equals("onPause") && descriptor.equals("()V") && !this.fragmentSuperclasses.contains(this.superName)) {
                this.onPauseTraced = true;
                this.recordOverride(access, name);
                return new ActivityOnPauseVisitor(this, mv, access, name, descriptor);
            }

            // Fragments are left out: their onStop is not an activity stop.
            if (name.equals("onStop") && descriptor.equals("()V") && !this.fragmentSuperclasses.contains(this.superName)) {
                this.onStopTraced = true;
                this.recordOverride(access, name);
                return new ActivityStopAdviceAdapter(this, mv, access, name, descriptor);
            } else if (this.optionsMenuEnabled && name.equals("onOptionsItemSelected") && descriptor.equals("(Landroid/view/MenuItem;)Z")) {
                return new OptionsItemSelectedVisitor(this, mv, access, name, descriptor);
            } else if (name.equals("onResume") && descriptor.equals("()V") && this.fragmentSuperclasses.contains(this.superName)) {
                // The branches from here on set their flag but do not call recordOverride, so a
                // final one is not passed on to subclasses.
                this.fragmentResumeTraced = true;
                return new FragmentResumeAdviceAdapter(this, mv, access, name, descriptor);
            } else if (name.equals("onPause") && descriptor.equals("()V") && this.fragmentSuperclasses.contains(this.superName)) {
                this.fragmentPauseTraced = true;
                return new FragmentPauseAdapter(this, mv, access, name, descriptor);
            } else if (this.traceEnabled && name.equals("onViewCreated") && descriptor.equals("(Landroid/view/View;Landroid/os/Bundle;)V")) {
                this.onViewCreatedTraced = true;
                return new FragmentOnViewCreatedVisitor(this, mv, access, name, descriptor);
            } else if (this.traceEnabled && name.equals("onActivityCreated") && descriptor.equals("(Landroid/os/Bundle;)V")) {
                this.activityCreatedTraced = true;
                return new FragmentOnActivityCreatedVisitor(this, mv, access, name, descriptor);
            } else if (this.traceEnabled && name.equals("onDestroyView") && descriptor.equals("()V")) {
                this.destroyViewTraced = true;
                return new FragmentOnDestroyViewVisitor(this, mv, access, name, descriptor);
            } else if (this.traceEnabled && name.equals("onHiddenChanged") && descriptor.equals("(Z)V")) {
                this.hiddenChangedTraced = true;
                return new FragmentHiddenAdapter(this, mv, access, name, descriptor);
            } else if (this.traceEnabled && name.equals("setUserVisibleHint") && descriptor.equals("(Z)V")) {
                this.userVisibleHintTraced = true;
                return new FragmentVisibleHintAdviceAdapter(this, mv, access, name, descriptor);
            } else {
                // Unmatched methods keep the downstream visitor unchanged.
                return mv;

            }
        } else {
            return mv;
        }
    }

    /**
     * Runs in three stages: takes over the superclass's final lifecycle methods, hands this
     * class's list to a subclass visited earlier, then emits every missing override before passing
     * the end event down. Every generated method must be added here, since the next visitor
     * accepts no methods after its own visitEnd.
     */
    @Override
    public final void visitEnd() {
        // When disabled, only the context and the next visitor are told of the end; nothing is
        // inherited or generated.
        if (!this.enabled) {
            this.context.onClassVisitEnd();
            super.visitEnd();
        } else {
            ArrayList methods;
            // Superclass already has a list of final lifecycle methods. Example: A declares a
            // final onCreate, so visiting A left {A: [onCreate]}; visiting B extends A sets
            // onCreateTraced, stores {B: [onCreate]}, and no onCreate is generated for B.
            if (traceMethodsByClass.keySet().contains(this.superName)) {

                // methods already traced in the superclass count as traced here
                if ((methods = (ArrayList) traceMethodsByClass.get(this.superName)) != null && methods.size() > 0) {
                    Iterator iterator = methods.iterator();

                    // Only the seven names recordOverride can store are mapped; any other entry is
                    // ignored.
                    while (iterator.hasNext()) {
                        String methodName;
                        if ((methodName = (String) iterator.next()).equals("onCreate")) {
                            this.onCreateTraced = true;
                        } else if (methodName.equals("onCreateView")) {
                            this.onCreateViewTraced = true;
                        } else if (methodName.equals("onStart")) {
                            this.onStartTraced = true;
                        } else if (methodName.equals("onResume")) {
                            this.onResumeTraced = true;
                        } else if (methodName.equals("onStop")) {
                            this.onStopTraced = true;
                        } else if (methodName.equals("onPause")) {
                            this.onPauseTraced = true;
                        } else if (methodName.equals("finish")) {
                            this.finishTraced = true;
                        }
                    }

                    // A copy, so the superclass's own list is not changed.
                    methods = new ArrayList(methods);
                    // Merges the list this class stored for its own final methods during
                    // visitMethod, so both its own and inherited names reach its subclasses.
                    if (traceMethodsByClass.keySet().contains(this.internalName)) {
                        methods.addAll((Collection) traceMethodsByClass.get(this.internalName));
                    }

                    // Replaces this class's entry, including the overriddenMethods list stored
                    // earlier, with the merged copy.
                    traceMethodsByClass.put(this.internalName, methods);
                }
            } else if (!superClassByClass.keySet().contains(this.superName) && !ClassWriteDispatcher.getActivityClasses().contains(this.superName)) {
                // superclass not known yet: remember this class and skip instrumentation
                subclassesBySuper.put(this.superName, this.internalName);
                return;
            }

            // A subclass of this class was visited earlier and deferred; its entry receives this
            // class's list merged with whatever the subclass stored, so classes visited later that
            // extend it inherit the names.
            if (subclassesBySuper.keySet().contains(this.internalName) && (methods = (ArrayList) traceMethodsByClass.get(this.internalName)) != null && methods.size() > 0) {
                String subclassName = (String) subclassesBySuper.get(this.internalName);
                methods = new ArrayList(methods);
                if (traceMethodsByClass.keySet().contains(subclassName) && methods != null) {
                    methods.addAll((Collection) traceMethodsByClass.get(subclassName));
                }

                traceMethodsByClass.put(subclassName, methods);
            }

            MethodVisitor mv;
            LifecycleClassVisitor self;
            // No onCreate was seen for this activity-side class: emit a public onCreate(Bundle)
            // that reports getClass().getName() to startTraceActivity, calls the superclass's
            // onCreate with the bundle, then reports to endTraceActivity. getClass() gives the
            // runtime class, so a subclass instance reports its own name.
            if (this.traceEnabled && !this.onCreateTraced && !this.fragmentSuperclasses.contains(this.superName)) {
                mv = this.cv.visitMethod(1, "onCreate", "(Landroid/os/Bundle;)V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "startTraceActivity", "(Ljava/lang/String;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(25, 1);
                // invokespecial on superName calls the parent's method directly; a virtual call
                // would dispatch back into this override and recurse.
                mv.visitMethodInsn(183, this.superName, "onCreate", "(Landroid/os/Bundle;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endTraceActivity", "(Ljava/lang/String;)V", false);
                mv.visitInsn(177);
                // Two stack slots (this and the bundle for the super call) and two locals (this,
                // bundle).
                mv.visitMaxs(2, 2);
                mv.visitEnd();
            }

            // Fragment onCreate: the activity comes from getActivity() and the fragment itself is
            // passed as the Object argument, before and after super.onCreate.
            if (this.traceEnabled && !this.fragmentOnCreateTraced && this.fragmentSuperclasses.contains(this.superName)) {
                mv = this.cv.visitMethod(1, "onCreate", "(Landroid/os/Bundle;)V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                // The getActivity descriptor must name the exact return type the superclass
                // declares or the call fails to link at runtime; activityDescriptorFor picks it
                // from the superclass name.
                mv.visitMethodInsn(182, this.superName, "getActivity", activityDescriptorFor(this.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "startCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(25, 1);
                mv.visitMethodInsn(183, this.superName, "onCreate", "(Landroid/os/Bundle;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, this.superName, "getActivity", activityDescriptorFor(this.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endCreateFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
                mv.visitInsn(177);
                mv.visitMaxs(2, 2);
                mv.visitEnd();
            }

            // self refers to this same visitor; the fragment blocks read the same fields through
            // it.
            self = this;
            // Generated fragment onCreateView only forwards the three arguments to super and
            // returns its View; it adds no tracing call.
            if (self.traceEnabled && !self.onCreateViewTraced && self.fragmentSuperclasses.contains(self.superName)) {
                mv = self.cv.visitMethod(1, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(25, 1);
                mv.visitVarInsn(25, 2);
                mv.visitVarInsn(25, 3);
                mv.visitMethodInsn(183, self.superName, "onCreateView", "(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;", false);
                // Returns the View that super left on the stack.
                mv.visitInsn(176);
                mv.visitMaxs(4, 4);
                mv.visitEnd();
            }

            // Passes the activity and the fragment's runtime class name to the start and end calls
            // around super.onActivityCreated.
            if (self.traceEnabled && !self.activityCreatedTraced && self.fragmentSuperclasses.contains(self.superName)) {
                mv = self.cv.visitMethod(1, "onActivityCreated", "(Landroid/os/Bundle;)V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "startOnActivityCreated", "(Landroid/app/Activity;Ljava/lang/String;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(25, 1);
                mv.visitMethodInsn(183, self.superName, "onActivityCreated", "(Landroid/os/Bundle;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endOnActivityCreated", "(Landroid/app/Activity;Ljava/lang/String;)V", false);
                mv.visitInsn(177);
                mv.visitMaxs(4, 4);
                mv.visitEnd();
            }

            // Fragment onPause is generated even with tracing off; it reports pauseFragment before
            // super.onPause and has no end call.
            if (!self.fragmentPauseTraced && self.fragmentSuperclasses.contains(self.superName)) {
                mv = self.cv.visitMethod(1, "onPause", "()V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "pauseFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(183, self.superName, "onPause", "()V", false);
                mv.visitInsn(177);
                mv.visitMaxs(3, 3);
                mv.visitEnd();
            }

            // Brackets super.onResume with start and end calls, each given the activity and the
            // fragment.
            if (self.traceEnabled && !self.fragmentResumeTraced && self.fragmentSuperclasses.contains(self.superName)) {
                mv = self.cv.visitMethod(1, "onResume", "()V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "startOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(183, self.superName, "onResume", "()V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endOnResumeFragment", "(Landroid/app/Activity;Ljava/lang/Object;)V", false);
                mv.visitInsn(177);
                mv.visitMaxs(1, 1);
                mv.visitEnd();
            }

            // Forwards the view (local 1) and bundle (local 2) to super, bracketed by start and
            // end calls with the runtime class name.
            if (self.traceEnabled && !self.onViewCreatedTraced && self.fragmentSuperclasses.contains(self.superName)) {
                mv = self.cv.visitMethod(1, "onViewCreated", "(Landroid/view/View;Landroid/os/Bundle;)V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "startOnViewCreated", "(Landroid/app/Activity;Ljava/lang/String;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(25, 1);
                mv.visitVarInsn(25, 2);
                mv.visitMethodInsn(183, self.superName, "onViewCreated", "(Landroid/view/View;Landroid/os/Bundle;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endOnViewCreated", "(Landroid/app/Activity;Ljava/lang/String;)V", false);
                mv.visitInsn(177);
                mv.visitMaxs(3, 3);
                mv.visitEnd();
            }

            // setUserVisibleHint: the activity, the fragment and the hint value go to the start
            // and end calls around super.
            if (self.traceEnabled && !self.userVisibleHintTraced && self.fragmentSuperclasses.contains(self.superName)) {
                mv = self.cv.visitMethod(1, "setUserVisibleHint", "(Z)V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                // The boolean argument is loaded with an int load because the JVM keeps booleans
                // in int slots.
                mv.visitVarInsn(21, 1);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "startUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(21, 1);
                mv.visitMethodInsn(183, self.superName, "setUserVisibleHint", "(Z)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(21, 1);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endUserVisibleHint", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
                mv.visitInsn(177);
                mv.visitMaxs(2, 2);
                mv.visitEnd();
            }

            // Same shape as setUserVisibleHint, for onHiddenChanged(boolean).
            if (self.traceEnabled && !self.hiddenChangedTraced && self.fragmentSuperclasses.contains(self.superName)) {
                mv = self.cv.visitMethod(1, "onHiddenChanged", "(Z)V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(21, 1);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "startOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(21, 1);
                mv.visitMethodInsn(183, self.superName, "onHiddenChanged", "(Z)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitVarInsn(21, 1);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endOnHiddenChanged", "(Landroid/app/Activity;Ljava/lang/Object;Z)V", false);
                mv.visitInsn(177);
                mv.visitMaxs(2, 2);
                mv.visitEnd();
            }


            // Brackets super.onDestroyView with start and end calls carrying the activity and the
            // runtime class name.
            if (self.traceEnabled && !self.destroyViewTraced && self.fragmentSuperclasses.contains(self.superName)) {
                mv = self.cv.visitMethod(1, "onDestroyView", "()V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "startOnDestroyView", "(Landroid/app/Activity;Ljava/lang/String;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(183, self.superName, "onDestroyView", "()V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, self.superName, "getActivity", activityDescriptorFor(self.superName), false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endOnDestroyView", "(Landroid/app/Activity;Ljava/lang/String;)V", false);
                mv.visitInsn(177);
                mv.visitMaxs(1, 1);
                mv.visitEnd();
            }


            // Activity onStart reports getSimpleName(), the name without package, unlike the
            // getName() used by the other activity methods.
            if (this.traceEnabled && !this.onStartTraced && !this.fragmentSuperclasses.contains(this.superName)) {
                mv = this.cv.visitMethod(1, "onStart", "()V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "onStartTrace", "(Ljava/lang/String;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(183, this.superName, "onStart", "()V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getSimpleName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endStartTrace", "(Ljava/lang/String;)V", false);
                mv.visitInsn(177);
                mv.visitMaxs(1, 1);
                mv.visitEnd();
            }

            // finish is generated even with tracing off; finishActivity runs after super.finish.
            if (!this.finishTraced && !this.fragmentSuperclasses.contains(this.superName)) {
                mv = this.cv.visitMethod(1, "finish", "()V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(183, this.superName, "finish", "()V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "finishActivity", "(Ljava/lang/String;)V", false);
                mv.visitInsn(177);
                mv.visitMaxs(1, 1);
                mv.visitEnd();
            }

            // Activity onResume reports two build-time constants: the class and superclass names
            // with slashes turned into dots, e.g. com/x/MainActivity becomes com.x.MainActivity.
            // Unlike the getClass() calls elsewhere, a subclass instance inheriting this method
            // reports this class's name.
            if (!this.onResumeTraced && !this.fragmentSuperclasses.contains(this.superName)) {
                mv = this.cv.visitMethod(1, "onResume", "()V", null, null);
                mv.visitCode();
                String className = this.internalName.replace("/", ".");
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(this.superName.replace("/", "."));
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "resumeActivity", "(Ljava/lang/String;Ljava/lang/String;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(183, this.superName, "onResume", "()V", false);
                // endResumeTrace is emitted only when tracing was on at build time; resumeActivity
                // is emitted either way.
                if (this.traceEnabled) {
                    mv.visitLdcInsn(className);
                    mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "endResumeTrace", "(Ljava/lang/String;)V", false);
                }

                mv.visitInsn(177);
                // Two string constants are on the stack at once; the only local is this.
                mv.visitMaxs(2, 1);
                mv.visitEnd();
            }

            // Fragments get no onStop override. stopActivity runs after super.onStop and takes no
            // name.
            if (!this.onStopTraced && !this.fragmentSuperclasses.contains(this.superName)) {
                mv = this.cv.visitMethod(1, "onStop", "()V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(183, this.superName, "onStop", "()V", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "stopActivity", "()V", false);
                mv.visitInsn(177);
                mv.visitMaxs(1, 1);
                mv.visitEnd();
            }

            // pauseActivity gets the runtime class name and runs before super.onPause.
            if (!this.onPauseTraced && !this.fragmentSuperclasses.contains(this.superName)) {
                mv = this.cv.visitMethod(1, "onPause", "()V", null, null);
                mv.visitCode();
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
                mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                mv.visitMethodInsn(184, "com/welvilio/agent/android/harvest/ActivityInfo", "pauseActivity", "(Ljava/lang/String;)V", false);
                mv.visitVarInsn(25, 0);
                mv.visitMethodInsn(183, this.superName, "onPause", "()V", false);
                mv.visitInsn(177);
                mv.visitMaxs(3, 3);
                mv.visitEnd();
            }

            // The context is told the class is finished before the end event is passed down the
            // visitor chain.
            this.context.onClassVisitEnd();
            super.visitEnd();
        }

    }

    // Final methods (ACC_FINAL) are recorded per class; otherwise the class's superclass is remembered.
    private void recordOverride(int access, String methodName) {
        // A subclass cannot override a final method, so its name is kept for subclasses to mark as
        // present and not regenerate.
        if ((access & 16) == 16) {
            this.overriddenMethods.add(methodName);
            traceMethodsByClass.put(this.internalName, this.overriddenMethods);
        } else {
            // Only the first superclass recorded for a class is kept, and none is recorded once
            // the class already has a list of final methods.
            if (!superClassByClass.containsKey(this.internalName) && !traceMethodsByClass.keySet().contains(this.internalName)) {
                superClassByClass.put(this.internalName, this.superName);
            }

        }
    }

    /**
     * Chooses the getActivity descriptor by a plain substring test on the superclass name: a name
     * containing v4 or v7, such as android/support/v4/app/ListFragment, gets the support
     * FragmentActivity return type, while android/app/Fragment gets android.app.Activity.
     */
    static String activityDescriptorFor(String superName) {
        return superName.contains("v4") || superName.contains("v7") ? "()Landroid/support/v4/app/FragmentActivity;" : "()Landroid/app/Activity;";
    }
}
