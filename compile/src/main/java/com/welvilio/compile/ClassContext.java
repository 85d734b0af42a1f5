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
  private String source;
  private String[] interfaces = new String[0];
  private ArrayList names = new ArrayList();

  private HashMap cache = null;

  public ClassContext(MemberResolver paramMemberResolver, Logger paramLogger)
  {
    this.resolver = paramMemberResolver;

    this.cache = new HashMap();
  }

  /**
   * The resolver and cache survive a reset; only the per-class fields are cleared.
   */
  public final void reset() {
    this.modified = false;
    this.name = null;
    this.source = null;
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
  public final void addUnique(String paramString) {
    while (true)
      if (!this.names.remove(paramString)) {
        this.names.add(paramString);
        return;
      }
  }

  public final void add(String paramString)
  {
    // Unlike addUnique, this keeps duplicates.
    this.names.add(paramString);
  }

  public final boolean contains(String paramString) {
    return this.names.contains(paramString);
  }

  public final void setName(String paramString) {
    this.name = paramString;
  }

  public final String getName() {
    return this.name;
  }

  public final String getClassName() {
    // Turns the internal name "a/b/C" into "a.b.C". It throws if no name has been set since
    // reset().
    return this.name.replace("/", ".");
  }

  public final void setSource(String paramString) {
    this.source = paramString;
  }

  public final String getSource() {
    return this.source;
  }

  public final void setInterfaces(String[] paramArrayOfString) {
    this.interfaces = paramArrayOfString;
  }

  public final String[] getInterfaces() {
    return this.interfaces;
  }

  public final MemberSignature resolve(MemberSignature paramMemberSignature) {
    return this.resolver.resolve(paramMemberSignature);
  }

  public final ArrayList findMatches(String paramString1, String paramString2, String paramString3)
  {
    return this.resolver.findMatches(paramString1, paramString2, paramString3);
  }

  public final boolean isCached(String paramString1, String paramString2) {
    String str;
    // The cache key is the current class name and the first argument joined by '#'.
    if ((str = (String)this.cache.get(this.name + "#" + paramString1)) != null) {
      if (paramString2.equals(paramString2)) {
        return true;
      }
    }
    return false;
  }
}
