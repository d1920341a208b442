// Stand-in for the IntelliJ Platform: NewUI, whether the new UI look is on, written from the plug-in's call sites (found by reflection).
package com.intellij.ui;

public final class NewUI {
    private NewUI() {}

    public static boolean isEnabled() {
        return Boolean.parseBoolean(System.getProperty("ide.experimental.ui", "true"));
    }
}
