// Stand-in for the IntelliJ Platform: UpdateChecker, written from the plug-in's call sites. The host's plug-in
// repository is a folder, <home>/plugin-repository, holding updatePlugins.xml
// (<plugins><plugin id="…" name="…" version="…"/></plugins>); each custom plug-in host of UpdateSettings is read
// the same way (a URL of such a file, or of a folder holding one). A listed version newer than the installed
// plug-in's is an available update.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.BuildNumber;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpdateChecker {
    private static final Logger LOG = Logger.getLogger(UpdateChecker.class.getName());

    private UpdateChecker() {
    }

    public static CheckPluginsUpdateResult checkPluginsUpdate(ProgressIndicator indicator) {
        return new CheckPluginsUpdateResult(findUpdates());
    }

    /**
     * The build number and the indicator are both ignored here. IntelliJ uses the build number to
     * keep only updates that are compatible with that build, and reports progress through the
     * indicator.
     */
    public static InternalPluginResults getInternalPluginUpdates(BuildNumber buildNumber, ProgressIndicator indicator) {
        return new InternalPluginResults(findUpdates());
    }

    private static Collection<PluginDownloader> findUpdates() {
        List<String> repositories = new ArrayList<>();
        // Only this folder and the custom hosts are read. IntelliJ also asks its own plug-in
        // repository for updates.
        repositories.add(new File(PathManager.getHomePath(), "plugin-repository").toURI().toString());
        repositories.addAll(UpdateSettings.getInstance().getPluginHosts());
        Map<PluginId, PluginDownloader> found = new LinkedHashMap<>();
        for (String repository : repositories) {
            try {
                URI uri = URI.create(repository);
                if ("file".equals(uri.getScheme()) && new File(uri).isDirectory()) uri = new File(new File(uri), "updatePlugins.xml").toURI();
                if ("file".equals(uri.getScheme()) && !new File(uri).exists()) continue;
                URLConnection connection = uri.toURL().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                NodeList plugins;
                try (InputStream in = connection.getInputStream()) {
                    plugins = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("plugin");
                }
                for (int i = 0; i < plugins.getLength(); i++) {
                    Element plugin = (Element) plugins.item(i);
                    PluginId id = PluginId.getId(plugin.getAttribute("id"));
                    IdeaPluginDescriptor installed = PluginManagerCore.getPlugin(id);
                    String version = plugin.getAttribute("version");
                    PluginDownloader known = found.get(id);
                    if (installed == null || compareVersions(version, known != null ? known.getPluginVersion() : installed.getVersion()) <= 0) continue;
                    String name = plugin.getAttribute("name");
                    found.put(id, new PluginDownloader(id, name.isEmpty() ? installed.getName() : name, version));
                }
            }
            catch (Exception e) {
                LOG.info("Plug-in repository " + repository + " cannot be read: " + e);
            }
        }
        return new ArrayList<>(found.values());
    }

    /** Compares the numbers of two versions part by part ("1.0-SNAPSHOT" is 1.0). */
    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("-.*$", "").split("\\.");
        String[] y = b.replaceAll("-.*$", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** The updates found by the older API. */
    public static final class CheckPluginsUpdateResult {
        private final Collection<PluginDownloader> updates;

        private CheckPluginsUpdateResult(Collection<PluginDownloader> updates) {
            this.updates = updates;
        }

        public Collection<PluginDownloader> getAvailableUpdates() {
            return updates;
        }
    }

    /** The result of the newer API, holding the plug-in updates found. */
    public static final class InternalPluginResults {
        private final PluginUpdates updates;

        private InternalPluginResults(Collection<PluginDownloader> updates) {
            this.updates = new PluginUpdates(updates);
        }

        public PluginUpdates getPluginUpdates() {
            return updates;
        }
    }

    public static final class PluginUpdates {
        private final Collection<PluginDownloader> updates;

        private PluginUpdates(Collection<PluginDownloader> updates) {
            this.updates = updates;
        }

        /**
         * Returns every update found, including those for disabled plug-ins. IntelliJ's
         * getAllEnabled leaves out updates for plug-ins that are disabled.
         */
        public Collection<PluginDownloader> getAllEnabled() {
            return updates;
        }
    }
}
