package com.github.cyvotia.actions;

import com.github.cyvotia.editor.CopilotEditorManager;
import com.github.cyvotia.editor.CopilotEditorUtil;
import com.github.cyvotia.editor.InlayDisposeContext;
import com.github.cyvotia.lang.agent.commands.EditorSettings;
import com.github.cyvotia.lsp.LSPManager;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.settings.CopilotApplicationState;
import com.github.cyvotia.util.ApplicationUtil;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns automatic Cyvotia completions off, for all languages or only for the language of the
 * current file. Shown suggestions are removed and the server gets the new settings.
 */
public abstract class AbstractDisableCopilotCompletionsAction extends AnAction implements DumbAware, CopilotAction {
    private final boolean forCurrentLanguage;

    /**
     * @param forCurrentLanguage true to disable only the current file's language, false to disable
     *                           completions globally
     */
    protected AbstractDisableCopilotCompletionsAction(boolean forCurrentLanguage) {
        this.forCurrentLanguage = forCurrentLanguage;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        CopilotApplicationState settings = CopilotApplicationSettings.settings();
        boolean enabled;
        if (forCurrentLanguage) {
            PsiFile file = currentFile(e);
            enabled = file != null && CopilotApplicationSettings.isCopilotEnabled(file.getLanguage());
        } else {
            enabled = settings.enableCompletions;
        }
        e.getPresentation().setEnabledAndVisible(enabled);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        CopilotApplicationState settings = CopilotApplicationSettings.settings();
        if (forCurrentLanguage) {
            PsiFile file = currentFile(e);
            if (file == null) {
                return;
            }
            settings.disableLanguage(file.getLanguage());
        } else {
            settings.enableCompletions = false;
        }
        disposeShownSuggestions();
        LSPManager.getInstance().notifyConfigurationChanged(EditorSettings.basedOn(settings, e.getProject()));
    }

    /** The file of the event's editor, as PSI (which knows the language). */
    @Nullable
    private static PsiFile currentFile(@NotNull AnActionEvent e) {
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        Project project = e.getProject();
        if (editor == null || project == null) {
            return null;
        }
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        return file == null ? null : ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
    }

    private static void disposeShownSuggestions() {
        CopilotEditorManager manager = CopilotEditorManager.getInstance();
        for (Project project : ApplicationUtil.findValidProjects()) {
            Editor editor = CopilotEditorUtil.getSelectedEditorSafely(project);
            if (editor != null && !editor.isDisposed()) {
                manager.disposeInlays(editor, InlayDisposeContext.SettingsChange);
            }
        }
    }
}
