// Stand-in for the IntelliJ Platform: JBDimension, a size given in unscaled units and scaled to the UI, written from the plug-in's call sites.
package com.intellij.util.ui;

import com.intellij.ui.scale.JBUIScale;

import java.awt.Dimension;

public class JBDimension extends Dimension {
    public JBDimension(int width, int height) {
        super(JBUIScale.scale(width), JBUIScale.scale(height));
    }
}
