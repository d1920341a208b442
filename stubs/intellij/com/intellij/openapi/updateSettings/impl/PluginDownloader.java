// Stand-in for the IntelliJ Platform: PluginDownloader (an available plug-in update), written from the plug-in's call sites.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.extensions.PluginId;

public class PluginDownloader {
    private final PluginId id;
    private final String pluginName;
    private final String pluginVersion;

    public PluginDownloader(PluginId id, String pluginName, String pluginVersion) {
        this.id = id;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
    }

    public PluginId getId() {
        return id;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }
}
