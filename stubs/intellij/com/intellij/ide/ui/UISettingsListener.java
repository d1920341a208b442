// Stand-in for the IntelliJ Platform: UISettingsListener, notified when the appearance settings change, written from the plug-in's call sites.
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

@FunctionalInterface
public interface UISettingsListener {
    Topic<UISettingsListener> TOPIC = Topic.create("UI settings", UISettingsListener.class);

    void uiSettingsChanged(UISettings uiSettings);
}
