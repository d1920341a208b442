// Stand-in for the IntelliJ Platform: PluginManagerCore (the plug-ins known to the stand-in host), written from the plug-in's call sites.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManagerCore {
    public static final PluginId CORE_ID = PluginId.getId("com.intellij");
    private static final Map<PluginId, IdeaPluginDescriptor> plugins = new ConcurrentHashMap<>();

    static {
        // the platform parts the stand-in host provides, as bundled plug-ins; more via -Didea.bundled.plugins=id1,id2
        String extra = System.getProperty("idea.bundled.plugins", "");
        for (String id : ("com.intellij,com.intellij.java,Git4Idea,org.jetbrains.plugins.terminal,org.intellij.plugins.markdown,org.jetbrains.plugins.yaml," + extra).split(",")) {
            String trimmed = id.trim();
            if (!trimmed.isEmpty()) {
                registerPlugin(new IdeaPluginDescriptorImpl(trimmed, trimmed, "251.1", "JetBrains", "",
                    PluginManagerCore.class.getClassLoader(), null, true));
            }
        }
    }

    private PluginManagerCore() {
    }

    /** For the stand-in host: registers a plug-in descriptor (e.g. the one read from plugin.xml). */
    public static void registerPlugin(IdeaPluginDescriptor descriptor) {
        plugins.put(descriptor.getPluginId(), descriptor);
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return id == null ? null : plugins.get(id);
    }

    public static boolean isPluginInstalled(PluginId id) {
        return id != null && plugins.containsKey(id);
    }

    public static boolean isDisabled(PluginId id) {
        IdeaPluginDescriptor d = getPlugin(id);
        return d == null || !d.isEnabled();
    }

    public static List<IdeaPluginDescriptor> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

}
