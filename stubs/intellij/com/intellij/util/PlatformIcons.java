// Stand-in for the IntelliJ Platform: PlatformIcons (missing art: blank placeholders of the right size), written from the plug-in's call sites.
package com.intellij.util;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public interface PlatformIcons {
    Icon COPY_ICON = IconLoader.getIcon("/actions/copy.svg", PlatformIcons.class);
}
