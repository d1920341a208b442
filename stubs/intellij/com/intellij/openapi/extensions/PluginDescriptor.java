// Stand-in for the IntelliJ Platform: PluginDescriptor, written from the plug-in's call sites.
package com.intellij.openapi.extensions;

import java.nio.file.Path;

public interface PluginDescriptor {
    PluginId getPluginId();

    ClassLoader getPluginClassLoader();

    Path getPluginPath();

    String getName();

    String getVersion();

    String getVendor();

    String getDescription();

    boolean isEnabled();

    boolean isBundled();
}
