// Stand-in for the IntelliJ Platform: a PSI file or directory, written from the plug-in's call sites.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface PsiFileSystemItem extends PsiElement {
    String getName();

    VirtualFile getVirtualFile();

    boolean isDirectory();
}
