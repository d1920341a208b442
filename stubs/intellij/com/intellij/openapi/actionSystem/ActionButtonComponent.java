// Stand-in for the IntelliJ Platform: the pop states of an action button, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

public interface ActionButtonComponent {
  int NORMAL = 0;
  int SELECTED = 1;
  int PUSHED = -1;
  int POPPED = 2;

  int getPopState();
}
