/*
 * Carries per-class state that the dispatcher and the visitors share during one rewrite: names,
 * interfaces, tags and a modified flag, all cleared by reset before each class. Lookups for method
 * wrappers and call-site replacements are forwarded to ClassRemapperConfig. Skipped methods are
 * kept in a map keyed by class name and method name, which reset does not clear, so entries from
 * earlier classes remain.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个插桩的全局上下文；用于插装过程中，保存信息；
 */
public class InstrumentationContext {
    private String className;
    private String superClassName;
    private boolean classModified;

    private ArrayList<String> tags;

    private Log log;
    private String[] implInterfaces = new String[0];

    private final ClassRemapperConfig config;
    private HashMap<String, String> skippedMethods;

    public InstrumentationContext(ClassRemapperConfig config, Log log) {
        tags = new ArrayList<String>();
        this.log = log;
        this.config = config;
        skippedMethods = new HashMap<String, String>();
    }

    /**
     * 类信息重置
     */
    public void reset() {
        classModified = false;
        className = null;
        superClassName = null;
        // After reset this is null rather than the empty array it starts as, until
        // setImplInterfaces stores a value.
        implInterfaces = null;
        if (tags != null) tags.clear();
    }

    public void markModified() {
        classModified = true;
    }

    public boolean isClassModified() {
        return classModified;
    }

    /**
     * Removes every existing copy before appending, so the tag ends up exactly once, at the end of
     * the list; addTag instead allows duplicates.
     */
    public void addUniqueTag(String tag) {
        while (tags.remove(tag)) ;
        tags.add(tag);
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Turns the internal name into dotted form, for example a/b/C into a.b.C. It throws a
     * NullPointerException while className is null, as it is after reset.
     */
    public String getFriendlyClassName() {
        return className.replace("/", ".");
    }

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public String getFriendlySuperClassName() {
        return superClassName.replaceAll("/", ".");
    }

    public void setImplInterfaces(String[] interfaces) {
        this.implInterfaces = interfaces;
    }

    public String[] getImplInterfaces() {
        return implInterfaces;
    }

    public ClassMethod getMethodWrapper(ClassMethod method) {
        return config.getMethodWrapper(method);
    }

    public ArrayList<ClassMethod> getCallSiteReplacements(String className, String methodName, String methodDesc) {
        return config.getCallSiteReplacements(className, methodName, methodDesc);
    }

    public boolean isSkippedMethod( String name, String desc) {
        return searchMethodMap(skippedMethods, name, desc);
    }

    /**
     * Keys combine the current className with the method name, for example a/B#run, and each key
     * holds one descriptor. A match needs the stored descriptor to equal desc exactly, so an
     * overload with another descriptor is not found.
     */
    private boolean searchMethodMap( Map<String, String> map, String name, String desc) {
        String descToMatch = map.get(className + "#" + name);
        if (descToMatch != null && descToMatch.equals(desc)) return true;
        return false;
    }

    public void addSkippedMethod( String name, String desc) {
        // A later call for the same class and name replaces the earlier descriptor, so only the
        // last overload added is remembered.
        skippedMethods.put(className + "#" + name, desc);
    }
}
