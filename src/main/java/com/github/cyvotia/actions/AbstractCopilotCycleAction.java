package com.github.cyvotia.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the actions that switch to another alternative of the shown Cyvotia suggestion; enabled
 * only while a suggestion is shown.
 */
public abstract class AbstractCopilotCycleAction extends AnAction implements DumbAware, CopilotAction {

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        e.getPresentation().setEnabled(editor != null && CopilotApplyInlaysAction.isSupported(editor));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        if (editor != null && CopilotApplyInlaysAction.isSupported(editor)) {
            doCycleAction(editor);
        }
    }

    /**
     * Shows another alternative; returns false when there was none.
     */
    protected abstract boolean doCycleAction(@NotNull Editor editor);
}
