// Stand-in for the IntelliJ Platform: IdeBorderFactory, the standard one-pixel frame, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class IdeBorderFactory {
    private IdeBorderFactory() {}

    public static Border createBorder() {
        return BorderFactory.createLineBorder(JBColor.border(), 1);
    }
}
