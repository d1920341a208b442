// Stand-in for the IntelliJ Platform: the side of the frame a tool window docks to, written from the plug-in's call sites.
package com.intellij.openapi.wm;

public enum ToolWindowAnchor {
  TOP, LEFT, BOTTOM, RIGHT;

  public static ToolWindowAnchor fromText(String text) {
    for (ToolWindowAnchor anchor : values()) {
      if (anchor.name().equalsIgnoreCase(text)) return anchor;
    }
    return RIGHT;
  }
}
