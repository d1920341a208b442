// Stand-in for the IntelliJ Platform: a set of shortcuts bound to an action, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


public interface ShortcutSet {
  Shortcut [] getShortcuts();
}
