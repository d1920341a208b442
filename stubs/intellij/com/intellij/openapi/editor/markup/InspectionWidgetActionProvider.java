// Stand-in for the IntelliJ Platform: supplies an action for an editor's inspection widget, written from the plug-in's call sites.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InspectionWidgetActionProvider {
    AnAction createAction(Editor editor);
}
