// Stand-in for the IntelliJ Platform: a keyboard or mouse shortcut, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
  public abstract boolean isKeyboard();

  public abstract boolean startsWith(Shortcut shortcut);
}
