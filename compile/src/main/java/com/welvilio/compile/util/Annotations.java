/*
 * Defines two class descriptors in JVM type-descriptor form and checks whether a given descriptor
 * is the instrumented-marker one.
 */
package com.welvilio.compile.util;

public class Annotations {

    public static final String INSTRUMENTED = "Lcom/welvilio/agent/android/instrumentation/Instrumented;";
    public static final String CLASSREWRITER = "Lcom/welvilio/agent/android/instrumentation/ClassRewriter;";
	public static boolean isWelvilioInstrumented(String desc) {
		return INSTRUMENTED.equals(desc);
	}

}
