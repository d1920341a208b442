// Stand-in for the IntelliJ Platform: UISettings, the appearance settings, written from the plug-in's call sites.
package com.intellij.ide.ui;

public class UISettings {
    private static final UISettings INSTANCE = new UISettings();

    public static UISettings getInstance() {
        return INSTANCE;
    }

    /** Tells subscribers of {@link UISettingsListener#TOPIC} that the appearance settings changed. */
    public void fireUISettingsChanged() {
        com.intellij.openapi.application.ApplicationManager.getApplication().getMessageBus()
                .syncPublisher(UISettingsListener.TOPIC).uiSettingsChanged(this);
    }
}
