// Stand-in for the IntelliJ Platform: UpdateChecker (the stand-in host has no plug-in repository, so no updates are found), written from the plug-in's call sites.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.BuildNumber;

import java.util.Collection;
import java.util.List;

public final class UpdateChecker {
    private UpdateChecker() {
    }

    public static CheckPluginsUpdateResult checkPluginsUpdate(ProgressIndicator indicator) {
        return new CheckPluginsUpdateResult();
    }

    public static InternalPluginResults getInternalPluginUpdates(BuildNumber buildNumber, ProgressIndicator indicator) {
        return new InternalPluginResults();
    }

    /** The updates found by the older API: none, as there is no repository. */
    public static final class CheckPluginsUpdateResult {
        public Collection<PluginDownloader> getAvailableUpdates() {
            return List.of();
        }
    }

    /** The result of the newer API, holding the plug-in updates found. */
    public static final class InternalPluginResults {
        public PluginUpdates getPluginUpdates() {
            return new PluginUpdates();
        }
    }

    public static final class PluginUpdates {
        public Collection<PluginDownloader> getAllEnabled() {
            return List.of();
        }
    }
}
