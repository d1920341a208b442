// Stand-in for the IntelliJ Platform: the type of files no type claims, written from the plug-in's call sites.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class UnknownFileType implements FileType {
    public static final UnknownFileType INSTANCE = new UnknownFileType();

    private UnknownFileType() {
    }

    @Override
    public String getName() {
        return "UNKNOWN";
    }

    @Override
    public String getDescription() {
        return "Unknown";
    }

    @Override
    public String getDefaultExtension() {
        return "";
    }

    @Override
    public Icon getIcon() {
        return FileTypeManager.BLANK_ICON;
    }

    @Override
    public boolean isBinary() {
        return true;
    }
}
