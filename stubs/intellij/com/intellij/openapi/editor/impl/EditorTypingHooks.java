// Stand-in for the IntelliJ Platform: what an editor does around typing: typed handlers, completion, intentions, the context menu, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.codeInsight.completion.impl.CompletionPopup;
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.injected.editor.EditorWindow;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.TextRange;
import kotlin.Pair;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

final class EditorTypingHooks {
    private EditorTypingHooks() {
    }

    private static PsiFile psiFile(Editor editor) {
        Project project = editor.getProject();
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        return project == null || file == null ? null : PsiManager.getInstance(project).findFile(file);
    }

    /** Asks the typed handlers of plugin.xml whether to pop up completion after {@code c}. */
    static void charTyped(Editor editor, char c) {
        PsiFile file = psiFile(editor);
        if (file == null || editor.getProject() == null) return;
        // in an injected fragment (a Markdown front matter's YAML) the handlers get the injected file and an editor on it
        int caret = editor.getCaretModel().getOffset();
        PsiElement host = file.findElementAt(Math.max(0, caret - 1));
        List<Pair<PsiElement, TextRange>> injected = host == null ? null : InjectedLanguageManager.getInstance(editor.getProject()).getInjectedPsiFiles(host);
        if (injected != null && injected.get(0).getSecond().getStartOffset() <= caret && caret <= injected.get(0).getSecond().getEndOffset()) {
            file = (PsiFile) injected.get(0).getFirst();
            editor = new EditorWindow(editor, injected.get(0).getSecond().getStartOffset());
        }
        List<TypedHandlerDelegate> delegates;
        try {
            delegates = TypedHandlerDelegate.EP_NAME.getExtensionList();
        } catch (Throwable t) {
            return;
        }
        // Unlike the platform, which asks every delegate's checkAutoPopup before the character is
        // inserted and calls charTyped on every delegate afterwards, this stub calls both on each
        // delegate in turn, so a STOP also skips the charTyped of all later delegates.
        for (TypedHandlerDelegate delegate : delegates) {
            try {
                delegate.charTyped(c, editor.getProject(), editor, file);
                if (delegate.checkAutoPopup(c, editor.getProject(), editor, file) == TypedHandlerDelegate.Result.STOP) break;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    static void showCompletion(Editor editor) {
        CompletionPopup.show(editor, false);
    }

    /** Alt+Enter: the available intention actions in a popup at the caret. */
    static void showIntentions(Editor editor) {
        Project project = editor.getProject();
        if (project == null) return;
        PsiFile file = psiFile(editor);
        JPopupMenu menu = new JPopupMenu();
        for (IntentionAction action : IntentionManager.getInstance().getAvailableIntentions()) {
            try {
                if (!action.isAvailable(project, editor, file)) continue;
            } catch (Throwable t) {
                continue;
            }
            JMenuItem item = new JMenuItem(action.getText());
            // The action's invoke runs straight from the menu listener with no command or write
            // action around it, unlike the platform, which runs it in a command and, when
            // startInWriteAction is true, in a write action.
            item.addActionListener(e -> action.invoke(project, editor, file));
            menu.add(item);
        }
        if (menu.getComponentCount() == 0) return;
        Point p = editor.offsetToXY(editor.getCaretModel().getOffset());
        menu.show(editor.getContentComponent(), p.x, p.y + editor.getLineHeight());
    }

    static void showContextMenu(Editor editor, String groupId, MouseEvent e) {
        try {
            AnAction group = ActionManager.getInstance().getAction(groupId);
            if (!(group instanceof ActionGroup)) return;
            JPopupMenu menu = ActionManager.getInstance().createActionPopupMenu("EditorPopup", (ActionGroup) group).getComponent();
            menu.show(e.getComponent(), e.getX(), e.getY());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
