/*
 * Cycle action that shows the next set of Copilot inlays, returning true after switching and false
 * when the editor has no next set.
 */
package com.github.cyvotia.actions;

import com.github.cyvotia.editor.CopilotEditorManager;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

public class CycleNextEditorInlays extends AbstractCopilotCycleAction {

    public final static String ID = "copilot.cycleNextInlays";

    @Override
    protected boolean doCycleAction(@NotNull Editor editor) {
        CopilotEditorManager manager = CopilotEditorManager.getInstance();
        if (manager.hasNextInlaySet(editor)) {
            manager.showNextInlaySet(editor);
            return true;
        }
        return false;
    }
}
