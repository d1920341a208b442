// Stand-in for the IntelliJ Platform: the anchor of group constraints, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

public enum Anchor {
  FIRST, LAST, BEFORE, AFTER
}
