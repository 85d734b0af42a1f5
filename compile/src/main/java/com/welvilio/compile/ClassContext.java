package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-class state for one class at a time; reset() clears it so the same instance serves the next
 * class.
 */
public final class ClassContext
{
  private final MemberResolver resolver;
  private boolean modified;
  private String name;
  private String superClassName;
  private String[] interfaces = new String[0];
  private ArrayList names = new ArrayList();

  private HashMap cache = null;

  public ClassContext(MemberResolver resolver, Logger logger)
  {
    this.resolver = resolver;

    this.cache = new HashMap();
  }

  /**
   * The resolver and cache survive a reset; only the per-class fields are cleared.
   */
  public final void reset() {
    this.modified = false;
    this.name = null;
    this.superClassName = null;
    this.interfaces = null;

    if (this.names != null)
      this.names.clear();
  }

  public final void markModified()
  {
    this.modified = true;
  }

  public final boolean isModified() {
    return this.modified;
  }

  /**
   * Removes every copy before appending, so the name ends up exactly once and last: [a, b, a]
   * becomes [b, a].
   */
  public final void addUnique(String name) {
    while (true)
      if (!this.names.remove(name)) {
        this.names.add(name);
        return;
      }
  }

  public final void add(String name)
  {
    // Unlike addUnique, this keeps duplicates.
    this.names.add(name);
  }

  public final boolean contains(String name) {
    return this.names.contains(name);
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }

  public final String getClassName() {
    // Turns the internal name "a/b/C" into "a.b.C". It throws if no name has been set since
    // reset().
    return this.name.replace("/", ".");
  }

  public final void setSuperClassName(String superClassName) {
    this.superClassName = superClassName;
  }

  public final String getSuperClassName() {
    return this.superClassName;
  }

  public final void setInterfaces(String[] interfaces) {
    this.interfaces = interfaces;
  }

  public final String[] getInterfaces() {
    return this.interfaces;
  }

  public final MemberSignature resolve(MemberSignature member) {
    return this.resolver.resolve(member);
  }

  public final ArrayList findMatches(String owner, String name, String desc)
  {
    return this.resolver.findMatches(owner, name, desc);
  }

  public final boolean isCached(String methodName, String desc) {
    // The cache key is the current class name and the method name joined by '#'.
    String cachedDesc = (String)this.cache.get(this.name + "#" + methodName);
    if (cachedDesc != null) {
      if (cachedDesc.equals(desc)) {
        return true;
      }
    }
    return false;
  }
}
