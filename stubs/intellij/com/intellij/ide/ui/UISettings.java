// Stand-in for the IntelliJ Platform: UISettings, the appearance settings, written from the plug-in's call sites.
package com.intellij.ide.ui;

public class UISettings {
    private static final UISettings INSTANCE = new UISettings();

    public static UISettings getInstance() {
        return INSTANCE;
    }

}
