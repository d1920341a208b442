// Stand-in for the IntelliJ Platform: DynamicPluginListener, written from the plug-in's call sites.
package com.intellij.ide.plugins;

import com.intellij.util.messages.Topic;

public interface DynamicPluginListener {
    @Topic.AppLevel
    Topic<DynamicPluginListener> TOPIC = new Topic<>("DynamicPluginListener", DynamicPluginListener.class);

    default void beforePluginUnload(IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) {
    }

    default void pluginUnloaded(IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) {
    }
}
