/*
 * Holds one class's raw bytes with its internal name, its superclass name and a modified flag.
 * Every field is read and replaced through plain getters and setters, so the holder adds no checks
 * of its own.
 */
package com.welvilio.compile;

public class ClassData {
    private byte[] classBytes;
    private String className;
    private String superClassName;
    /**
     * Starts false because no constructor argument sets it, and only setModified changes it.
     */
    private boolean modified;

    public ClassData(String className, String superClassName, byte[] classBytes) {
        this.className = className;
        this.superClassName = superClassName;
        this.classBytes = classBytes;
    }

    public byte[] getClassBytes() {
        return classBytes;
    }

    public String getClassName() {
        return className;
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public boolean getModified() {
        return modified;
    }

    public void setClassBytes(byte[] classBytes) {
        this.classBytes = classBytes;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
