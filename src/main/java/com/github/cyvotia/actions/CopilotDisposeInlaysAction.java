/*
 * Editor action that removes Copilot inlays through CopilotDisposeInlaysEditorHandler, also in
 * injected-language editors.
 */
package com.github.cyvotia.actions;

import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.project.DumbAware;

/**
 * Disposes all Copilot inlays.
 *
 */
public class CopilotDisposeInlaysAction extends EditorAction implements DumbAware, CopilotAction {

    public CopilotDisposeInlaysAction() {
        super(new CopilotDisposeInlaysEditorHandler(null));
        setInjectedContext(true);
    }
}
