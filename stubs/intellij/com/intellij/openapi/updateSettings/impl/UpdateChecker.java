// Stand-in for the IntelliJ Platform: UpdateChecker (the stand-in host has no plug-in repository, so no updates are found), written from the plug-in's call sites.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.BuildNumber;

import java.util.Collection;
import java.util.List;

public final class UpdateChecker {
    private UpdateChecker() {
    }

    public static Collection<PluginDownloader> checkPluginsUpdate(ProgressIndicator indicator) {
        return List.of();
    }

    public static Collection<PluginDownloader> getInternalPluginUpdates(BuildNumber buildNumber, ProgressIndicator indicator) {
        return List.of();
    }
}
