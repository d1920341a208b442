/*
 * Lets the user ask for completions on demand. update enables the action only for a selected
 * editor. actionPerformed repeats that check, adds CopilotEditorManager availability, and then
 * reports a manual edit to the manager.
 */
package com.github.cyvotia.actions;

import com.github.cyvotia.editor.CompletionRequestType;
import com.github.cyvotia.editor.CopilotEditorManager;
import com.github.cyvotia.editor.CopilotEditorUtil;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;

/**
 * We can request code completion via menu click or handler invocation
 *
 */
public class CopilotRequestCompletionsAction extends AnAction implements DumbAware, CopilotAction {

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // update runs on the event dispatch thread, where it reads the editor and its selection
        // state.
        return ActionUpdateThread.EDT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        final Editor editor = e.getData(CommonDataKeys.EDITOR);
        e.getPresentation().setEnabled(editor != null && CopilotEditorUtil.isSelectedEditor(editor));
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        final CopilotEditorManager editorManager = CopilotEditorManager.getInstance();
        final Editor editor = e.getData(CommonDataKeys.EDITOR);
        // The checks are repeated because the action can be invoked directly; availability is
        // tested only here, so the action can appear enabled yet do nothing.
        if (editor == null || !CopilotEditorUtil.isSelectedEditor(editor) || !editorManager.isAvailable(editor)) {
            return;
        }
        // Manual marks the request as user-initiated rather than caused by typing.
        editorManager.editorModified(editor, CompletionRequestType.Manual);
    }
}
