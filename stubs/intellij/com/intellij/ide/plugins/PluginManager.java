// Stand-in for the IntelliJ Platform: PluginManager, written from the plug-in's call sites.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public final class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    private PluginManager() {
    }

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return PluginManagerCore.getPlugin(id);
    }

    public static boolean isPluginInstalled(PluginId id) {
        return PluginManagerCore.isPluginInstalled(id);
    }

    /** The non-bundled plug-in whose class loader loaded the class (all share one loader in the stand-in host). */
    public static IdeaPluginDescriptor getPluginByClass(Class<?> aClass) {
        ClassLoader loader = aClass.getClassLoader();
        IdeaPluginDescriptor fallback = null;
        for (IdeaPluginDescriptor d : PluginManagerCore.getPlugins()) {
            if (d.isBundled()) continue;
            if (d.getPluginClassLoader() == loader) return d;
            if (fallback == null) fallback = d;
        }
        return fallback;
    }
}
