// Stand-in for the IntelliJ Platform: the "go to test or code" handler's element lookup, written from the plug-in's call sites.
package com.intellij.testIntegration;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class GotoTestOrCodeHandler {
    /** The element at the caret, or the file itself when there is none. */
    public static PsiElement getSelectedElement(Editor editor, PsiFile file) {
        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        return element != null ? element : file;
    }
}
