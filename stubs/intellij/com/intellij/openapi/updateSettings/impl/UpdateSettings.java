// Stand-in for the IntelliJ Platform: UpdateSettings (custom plug-in repositories), written from the plug-in's call sites.
// The stored hosts are kept in the config folder, in options/pluginHosts.txt (one URL a line), and written back on each change.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.Service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

@Service(Service.Level.APP)
public final class UpdateSettings {
    private final Path file = Path.of(PathManager.getConfigPath(), "options", "pluginHosts.txt");
    private final List<String> storedPluginHosts = new CopyOnWriteArrayList<>() {
        @Override
        public boolean add(String host) {
            boolean changed = super.add(host);
            save();
            return changed;
        }

        @Override
        public boolean removeAll(java.util.Collection<?> hosts) {
            boolean changed = super.removeAll(hosts);
            save();
            return changed;
        }

        @Override
        public boolean removeIf(Predicate<? super String> filter) {
            boolean changed = super.removeIf(filter);
            save();
            return changed;
        }
    };

    public UpdateSettings() {
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    if (!line.isBlank()) storedPluginHosts.add(line.trim());
                }
            }
        }
        catch (IOException ignored) {
            // an unreadable file leaves no stored hosts
        }
    }

    public static UpdateSettings getInstance() {
        return ApplicationManager.getApplication().getService(UpdateSettings.class);
    }

    /** The editable list of custom plug-in repository URLs. */
    public List<String> getStoredPluginHosts() {
        return storedPluginHosts;
    }

    /** The repositories in effect: the stored ones plus any given with -Didea.plugin.hosts (separated by ;). */
    public List<String> getPluginHosts() {
        List<String> hosts = new ArrayList<>(storedPluginHosts);
        String extra = System.getProperty("idea.plugin.hosts");
        if (extra != null) {
            for (String h : extra.split(";")) {
                if (!h.isBlank() && !hosts.contains(h.trim())) hosts.add(h.trim());
            }
        }
        return hosts;
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, storedPluginHosts);
        }
        catch (IOException ignored) {
            // the hosts stay in memory
        }
    }
}
