// Stand-in for the IntelliJ Platform: ScalableIcon, written from the plug-in's call sites.
package com.intellij.openapi.util;

import javax.swing.Icon;

public interface ScalableIcon extends Icon {
    float getScale();

    Icon scale(float scaleFactor);
}
