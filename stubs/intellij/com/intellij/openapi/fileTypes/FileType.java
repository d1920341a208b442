// Stand-in for the IntelliJ Platform: a kind of file (name, default extension, icon, binary or text), written from the plug-in's call sites.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface FileType {
    FileType[] EMPTY_ARRAY = new FileType[0];

    String getName();

    String getDescription();

    String getDefaultExtension();

    Icon getIcon();

    default boolean isBinary() {
        return false;
    }

    default boolean isReadOnly() {
        return false;
    }

    default String getDisplayName() {
        return getName();
    }
}
