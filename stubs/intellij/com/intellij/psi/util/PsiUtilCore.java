// Stand-in for the IntelliJ Platform: PSI helpers, written from the plug-in's call sites.
package com.intellij.psi.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the IntelliJ Platform, this stub has no getOriginalFile() fallback.
 */
public class PsiUtilCore {
    public static VirtualFile getVirtualFile(PsiElement element) {
        if (element == null || !element.isValid()) return null;
        if (element instanceof PsiFileSystemItem) return ((PsiFileSystemItem) element).getVirtualFile();
        PsiFile file = element.getContainingFile();
        return file == null ? null : file.getViewProvider().getVirtualFile();
    }
}
