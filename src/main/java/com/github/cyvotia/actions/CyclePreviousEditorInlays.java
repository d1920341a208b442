/*
 * Cycle action that shows the previous set of Copilot inlays, returning true after switching and
 * false when the editor has no previous set.
 */
package com.github.cyvotia.actions;

import com.github.cyvotia.editor.CopilotEditorManager;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

public class CyclePreviousEditorInlays extends AbstractCopilotCycleAction {

    public static final String ID = "copilot.cyclePrevInlays";

    @Override
    protected boolean doCycleAction(@NotNull Editor editor) {
        CopilotEditorManager manager = CopilotEditorManager.getInstance();
        if (manager.hasPreviousInlaySet(editor)) {
            manager.showPreviousInlaySet(editor);
            return true;
        }
        return false;
    }
}
