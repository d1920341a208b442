// Stand-in for the IntelliJ Platform: the editor's copy, which puts the selected text on the clipboard together with the data the copy-paste post-processors collect for it, written from the plug-in's call sites.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

public final class CopyHandler {
    private CopyHandler() {
    }

    /** Copies the editor's selection; does nothing without one. */
    public static void copy(Editor editor) {
        SelectionModel selection = editor.getSelectionModel();
        String text = selection.getSelectedText();
        if (text == null) return;
        List<TextBlockTransferableData> data = new ArrayList<>();
        PsiFile file = psiFile(editor);
        if (file != null) {
            // Only the primary selection's range goes to the post-processors, while the platform's
            // copy passes one start and end per caret, so the other ranges of a multi-caret
            // selection are left out here.
            int[] starts = {selection.getSelectionStart()};
            int[] ends = {selection.getSelectionEnd()};
            for (CopyPastePostProcessor<? extends TextBlockTransferableData> processor : CopyPastePostProcessor.EP_NAME.getExtensionList()) {
                data.addAll(processor.collectTransferableData(file, editor, starts, ends));
            }
        }
        CopyPasteManager.getInstance().setContents(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                List<DataFlavor> flavors = new ArrayList<>(List.of(DataFlavor.stringFlavor));
                for (TextBlockTransferableData d : data) flavors.add(d.getFlavor());
                return flavors.toArray(new DataFlavor[0]);
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return List.of(getTransferDataFlavors()).contains(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (DataFlavor.stringFlavor.equals(flavor)) return text;
                for (TextBlockTransferableData d : data) if (d.getFlavor().equals(flavor)) return d;
                throw new UnsupportedFlavorException(flavor);
            }
        });
    }

    private static PsiFile psiFile(Editor editor) {
        Project project = editor.getProject();
        if (project == null) return null;
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        return file != null || editor.getVirtualFile() == null ? file : PsiManager.getInstance(project).findFile(editor.getVirtualFile());
    }
}
