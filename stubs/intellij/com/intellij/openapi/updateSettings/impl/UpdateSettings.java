// Stand-in for the IntelliJ Platform: UpdateSettings (custom plug-in repositories, kept in memory), written from the plug-in's call sites.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(Service.Level.APP)
public final class UpdateSettings {
    private final List<String> storedPluginHosts = new CopyOnWriteArrayList<>();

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

}
