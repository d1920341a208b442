// Stand-in for the IntelliJ Platform: PluginManager, written from the plug-in's call sites.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.nio.file.Path;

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

    /**
     * The non-bundled plug-in whose class loader loaded the class; as all share one loader in the stand-in host, the one
     * whose plug-in folder is the class's classpath root comes first.
     */
    public static IdeaPluginDescriptor getPluginByClass(Class<?> aClass) {
        ClassLoader loader = aClass.getClassLoader();
        Path root = null;
        try {
            root = Path.of(aClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception | Error ignored) {
        }
        IdeaPluginDescriptor fallback = null;
        for (IdeaPluginDescriptor d : PluginManagerCore.getPlugins()) {
            if (d.isBundled()) continue;
            if (d.getPluginClassLoader() == loader && (root == null || root.equals(d.getPluginPath()))) return d;
            if (fallback == null) fallback = d;
        }
        return fallback;
    }
}
