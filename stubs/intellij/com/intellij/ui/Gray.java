// Stand-in for the IntelliJ Platform: Gray, shades of grey by level, written from the plug-in's call sites.
package com.intellij.ui;

import java.awt.Color;

public final class Gray extends Color {
    private Gray(int level) { super(level, level, level); }

    public static Gray get(int level) { return new Gray(level); }

    public static final Gray _64 = new Gray(64);
    public static final Gray _128 = new Gray(128);
    public static final Gray _192 = new Gray(192);
    public static final Gray x4D = new Gray(0x4D);
    public static final Gray x78 = new Gray(0x78);
    public static final Gray x99 = new Gray(0x99);
    public static final Gray xCD = new Gray(0xCD);
}
