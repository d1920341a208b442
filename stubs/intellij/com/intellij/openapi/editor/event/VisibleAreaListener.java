// Stand-in for the IntelliJ Platform: a listener of an editor's visible area, written from the plug-in's call sites.
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

@FunctionalInterface
public interface VisibleAreaListener extends EventListener {
    void visibleAreaChanged(VisibleAreaEvent e);
}
