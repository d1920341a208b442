// Stand-in for the IntelliJ Platform: the PSI of one file, written from the plug-in's call sites.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public interface PsiFile extends PsiFileSystemItem {
    PsiFile[] EMPTY_ARRAY = new PsiFile[0];

    FileViewProvider getViewProvider();

    FileType getFileType();

    PsiFile getOriginalFile();

    long getModificationStamp();
}
