// Stand-in for the IntelliJ Platform: an action that runs its handler in the editor of the event, written from the plug-in's call sites.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EditorAction extends AnAction {
    private EditorActionHandler handler;
    private boolean injectedContext;

    protected EditorAction(EditorActionHandler defaultHandler) {
        this.handler = defaultHandler;
    }

    public final EditorActionHandler getHandler() {
        return handler;
    }

    /** Whether the action works in editors of injected-language fragments (kept; there are no injections here). */
    public void setInjectedContext(boolean worksInInjected) {
        injectedContext = worksInInjected;
    }

    protected Editor getEditor(DataContext dataContext) {
        return dataContext.getData(CommonDataKeys.EDITOR);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Editor editor = getEditor(e.getDataContext());
        if (editor == null) return;
        if (!handler.isEnabled(editor, null, e.getDataContext())) return;
        handler.execute(editor, editor.getCaretModel().getCurrentCaret(), e.getDataContext());
    }

    @Override
    public void update(AnActionEvent e) {
        Editor editor = getEditor(e.getDataContext());
        e.getPresentation().setEnabled(editor != null && handler.isEnabled(editor, null, e.getDataContext()));
    }
}
