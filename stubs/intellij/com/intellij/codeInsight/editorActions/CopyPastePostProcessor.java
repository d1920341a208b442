// Stand-in for the IntelliJ Platform: collects data on copy and processes it on paste, written from the plug-in's call sites.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.List;

public abstract class CopyPastePostProcessor<T extends TextBlockTransferableData> {
    public static final ExtensionPointName<CopyPastePostProcessor<? extends TextBlockTransferableData>> EP_NAME =
        ExtensionPointName.create("com.intellij.copyPastePostProcessor");

    public List<T> collectTransferableData(PsiFile file, Editor editor, int [] startOffsets, int [] endOffsets) {
        return Collections.emptyList();
    }

    public List<T> extractTransferableData(Transferable content) {
        return Collections.emptyList();
    }

    public void processTransferableData(Project project, Editor editor, RangeMarker bounds, int caretOffset,
                                        Ref<? super Boolean> indented, List<? extends T> values) {
    }
}
