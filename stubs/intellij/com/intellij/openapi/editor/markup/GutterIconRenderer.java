// Stand-in for the IntelliJ Platform: an icon shown in the editor gutter for a highlighter, written from the plug-in's call sites.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class GutterIconRenderer {
    public enum Alignment { LEFT, RIGHT, CENTER }

    public abstract Icon getIcon();

    public String getTooltipText() {
        return null;
    }

    public AnAction getClickAction() {
        return null;
    }

    public boolean isNavigateAction() {
        return false;
    }

    public Alignment getAlignment() {
        return Alignment.CENTER;
    }
}
