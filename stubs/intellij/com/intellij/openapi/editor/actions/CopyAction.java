// Stand-in for the IntelliJ Platform: the editor copy action and what it copies, written from the plug-in's call sites.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.EditorCopyPasteHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CopyAction {
    public static final String SELECTION_TO_COPY_DATA_KEY = "CopyAction.SelectionToCopy";

    private CopyAction() {
    }

    /** Tells the copy which options apply (e.g. copying a whole line from an empty selection). */
    public static final class SelectionToCopy {
        private final EditorCopyPasteHelper.CopyPasteOptions options;
        private final Object selection;

        public SelectionToCopy(EditorCopyPasteHelper.CopyPasteOptions options, Object selection) {
            this.options = options;
            this.selection = selection;
        }

        public EditorCopyPasteHelper.CopyPasteOptions getOptions() {
            return options;
        }

        public DataContext extendDataContext(DataContext context) {
            return dataId -> SELECTION_TO_COPY_DATA_KEY.equals(dataId) ? this : context.getData(dataId);
        }
    }
}
