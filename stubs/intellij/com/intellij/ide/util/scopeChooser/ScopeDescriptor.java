// Stand-in for the IntelliJ Platform: a named search scope choice, written from the plug-in's call sites.
package com.intellij.ide.util.scopeChooser;

import com.intellij.psi.search.GlobalSearchScope;

public class ScopeDescriptor {
  private final GlobalSearchScope myScope;

  public ScopeDescriptor(GlobalSearchScope scope) {
    myScope = scope;
  }

  public GlobalSearchScope getScope() {
    return myScope;
  }

  public String getDisplayName() {
    return myScope == null ? null : myScope.toString();
  }
}
