package com.welvilio.compile.lifecycle;

import com.welvilio.compile.ClassContext;
import com.welvilio.compile.util.Logger;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.Opcodes;

import java.text.MessageFormat;

public final class InstrumentedTagVisitor extends ClassVisitor {
    private final Logger logger;
    private final ClassContext classInfo;

    public InstrumentedTagVisitor(ClassVisitor cv, ClassContext classInfo, Logger logger) {
        super(Opcodes.ASM5, cv);
        this.classInfo = classInfo;
        this.logger = logger;
    }
    //判断是否添加要打标记
    @Override
    public final void visitEnd() {
        // Tags only classes that an earlier visitor modified, and only once, since addTag makes a
        // repeat pass skip this.
        if (!classInfo.contains("Lcom/welvilio/agent/android/instrumentation/Instrumented;") && classInfo.isModified()) {
            classInfo.addUnique("Lcom/welvilio/agent/android/instrumentation/Instrumented;");
            //往类上添加注解
            super.visitAnnotation("Lcom/welvilio/agent/android/instrumentation/Instrumented;", false);
            logger.info(MessageFormat.format("[{0}] tagging as instrumented", classInfo.getClassName()));
        }
        // This must come last because no annotation can be added after the end of the class is
        // visited.
        super.visitEnd();
    }
}
