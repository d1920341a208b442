// Stand-in for the IntelliJ Platform: ExtensionPointListener, written from the plug-in's call sites.
package com.intellij.openapi.extensions;

public interface ExtensionPointListener<T> {
    default void extensionAdded(T extension, PluginDescriptor pluginDescriptor) {
    }

    default void extensionRemoved(T extension, PluginDescriptor pluginDescriptor) {
    }
}
