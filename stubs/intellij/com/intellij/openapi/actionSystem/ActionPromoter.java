// Stand-in for the IntelliJ Platform: reorders the actions competing for one shortcut, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


import java.util.List;

public interface ActionPromoter {
  default List<AnAction> promote(List<AnAction> actions, DataContext context) {
    return null;
  }
}
