// Stand-in for the IntelliJ Platform: the default action button look, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem.impl;


public class IdeaActionButtonLook extends ActionButtonLook {
  /** The corner arc of the button's round rectangle (callers read it as buttonArc.float). */
  protected Arc getButtonArc() {
    return new Arc(6f);
  }

  /** A scaled length value, read as a float or an int. */
  public static final class Arc {
    private final float myValue;

    public Arc(float value) {
      myValue = value;
    }

    public float getFloat() {
      return myValue;
    }

    public int get() {
      return Math.round(myValue);
    }
  }
}
