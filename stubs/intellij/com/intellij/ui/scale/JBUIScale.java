// Stand-in for the IntelliJ Platform: JBUIScale, the user-interface scale factor (from -Dsun.java2d.uiScale / ide.ui.scale, default 1), written from the plug-in's call sites.
package com.intellij.ui.scale;

public final class JBUIScale {
    private JBUIScale() {}

    private static volatile float userScale = readScale();

    private static float readScale() {
        for (String key : new String[]{"ide.ui.scale", "sun.java2d.uiScale"}) {
            String v = System.getProperty(key);
            if (v != null) {
                try {
                    float f = Float.parseFloat(v.trim().replace("x", ""));
                    if (f > 0) return f;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return 1f;
    }

    public static float scale(float f) {
        return f * userScale;
    }

    public static int scale(int i) {
        return Math.round(userScale * i);
    }

    public static float scaleFontSize(float fontSize) {
        return fontSize * userScale;
    }

}
