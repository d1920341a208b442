// Stand-in for the IntelliJ Platform: IdeaPluginDescriptor, written from the plug-in's call sites.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginDescriptor;

public interface IdeaPluginDescriptor extends PluginDescriptor {
    String getChangeNotes();

    String getSinceBuild();

    String getUntilBuild();
}
