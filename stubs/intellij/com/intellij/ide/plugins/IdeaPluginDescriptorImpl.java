// Stand-in for the IntelliJ Platform: a plug-in descriptor (the host fills one from plugin.xml) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.nio.file.Path;

/**
 * Plug-in descriptor whose id, name, version, vendor, path and loader are fixed by the host at
 * construction. Enabled state, change notes and build range can be set afterwards. Enabled starts
 * true and is volatile, so other threads see setEnabled.
 */
public class IdeaPluginDescriptorImpl implements IdeaPluginDescriptor {
    private final PluginId id;
    private final String name;
    private final String version;
    private final String vendor;
    private final String description;
    private final ClassLoader classLoader;
    private final Path path;
    private final boolean bundled;
    private volatile boolean enabled = true;
    private String changeNotes;
    private String sinceBuild;
    private String untilBuild;

    public IdeaPluginDescriptorImpl(String id, String name, String version, String vendor, String description,
                                    ClassLoader classLoader, Path path, boolean bundled) {
        this.id = PluginId.getId(id);
        this.name = name;
        this.version = version;
        this.vendor = vendor;
        this.description = description;
        this.classLoader = classLoader;
        this.path = path;
        this.bundled = bundled;
    }

    @Override public PluginId getPluginId() { return id; }
    @Override public ClassLoader getPluginClassLoader() { return classLoader; }
    @Override public Path getPluginPath() { return path; }
    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    @Override public String getVendor() { return vendor; }
    @Override public String getDescription() { return description; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public boolean isBundled() { return bundled; }
    @Override public String getChangeNotes() { return changeNotes; }
    @Override public String getSinceBuild() { return sinceBuild; }
    @Override public String getUntilBuild() { return untilBuild; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setChangeNotes(String changeNotes) { this.changeNotes = changeNotes; }
    public void setSinceBuild(String sinceBuild) { this.sinceBuild = sinceBuild; }
    public void setUntilBuild(String untilBuild) { this.untilBuild = untilBuild; }

    @Override
    public String toString() {
        return "PluginDescriptor(" + id + " " + version + ")";
    }
}
