// Stand-in for the IntelliJ Platform: what an editor action does in an editor, written from the plug-in's call sites.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EditorActionHandler {
    private final boolean runForEachCaret;

    protected EditorActionHandler() {
        this(false);
    }

    protected EditorActionHandler(boolean runForEachCaret) {
        this.runForEachCaret = runForEachCaret;
    }

    protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
        return true;
    }

    public final boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
        Caret target = caret != null ? caret : editor.getCaretModel().getCurrentCaret();
        return isEnabledForCaret(editor, target, dataContext);
    }

    protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
    }

    public final void execute(Editor editor, Caret contextCaret, DataContext dataContext) {
        // Runs once and ignores runForEachCaret, whereas the IntelliJ Platform runs the handler
        // once per caret when that flag is set.
        doExecute(editor, contextCaret, dataContext);
    }

    public boolean executeInCommand(Editor editor, DataContext dataContext) {
        return true;
    }

}
