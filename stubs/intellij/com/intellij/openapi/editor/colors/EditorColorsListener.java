// Stand-in for the IntelliJ Platform: a listener of the global color scheme changing, written from the plug-in's call sites.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.Nullable;

import java.util.EventListener;

@FunctionalInterface
public interface EditorColorsListener extends EventListener {
    void globalSchemeChange(EditorColorsScheme scheme);
}
