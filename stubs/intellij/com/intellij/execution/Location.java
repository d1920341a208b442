// Stand-in for the IntelliJ Platform: a source location of a test or run target, written from the plug-in's call sites.
package com.intellij.execution;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

public abstract class Location<E extends PsiElement> {
    public abstract E getPsiElement();

    public abstract Project getProject();

    public abstract VirtualFile getVirtualFile();

    public abstract OpenFileDescriptor getOpenFileDescriptor();
}
