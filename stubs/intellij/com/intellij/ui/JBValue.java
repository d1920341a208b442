// Stand-in for the IntelliJ Platform: JBValue, a size that follows the UI scale, written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.ui.scale.JBUIScale;

public class JBValue {
    private final float value;

    public JBValue(float value) {
        this.value = value;
    }

    public float getUnscaled() {
        return value;
    }

    public float getFloat() {
        return JBUIScale.scale(value);
    }

    public int get() {
        return Math.round(getFloat());
    }
}
