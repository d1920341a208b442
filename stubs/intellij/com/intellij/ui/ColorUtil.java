// Stand-in for the IntelliJ Platform: ColorUtil, hex conversions of colours, written from the plug-in's call sites.
package com.intellij.ui;

import java.awt.Color;

public final class ColorUtil {
    private ColorUtil() {}

    public static Color fromHex(String str) {
        String s = str.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        if (s.length() == 3) {
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        }
        if (s.length() == 6) {
            return new Color(Integer.parseInt(s, 16));
        }
        if (s.length() == 8) {
            long v = Long.parseLong(s, 16);
            int r = (int) ((v >> 24) & 0xFF), g = (int) ((v >> 16) & 0xFF), b = (int) ((v >> 8) & 0xFF), a = (int) (v & 0xFF);
            return new Color(r, g, b, a);
        }
        throw new IllegalArgumentException("Not a hex colour: " + str);
    }

    public static String toHex(Color c) {
        return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    public static String toHtmlColor(Color c) {
        return "#" + toHex(c);
    }
}
