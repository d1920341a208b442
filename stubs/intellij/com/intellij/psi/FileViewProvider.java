// Stand-in for the IntelliJ Platform: ties a file, its document and its PSI together, written from the plug-in's call sites.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileViewProvider {
    PsiManager getManager();

    Document getDocument();

    VirtualFile getVirtualFile();

    Language getBaseLanguage();

    PsiFile getPsi(Language target);
}
