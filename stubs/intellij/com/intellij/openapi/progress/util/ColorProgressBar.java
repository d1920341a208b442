// Stand-in for the IntelliJ Platform: ColorProgressBar (a JProgressBar with the platform's status colours), written from the plug-in's call sites.
package com.intellij.openapi.progress.util;

import javax.swing.JProgressBar;
import java.awt.Color;

public class ColorProgressBar extends JProgressBar {
    public static final Color GREEN = new Color(0x59A869);
    public static final Color RED = new Color(0xDB5860);
    public static final Color YELLOW = new Color(0xEDA200);
    public static final Color BLUE = new Color(0x389FD6);

    public ColorProgressBar() {
        super(0, 100);
    }
}
