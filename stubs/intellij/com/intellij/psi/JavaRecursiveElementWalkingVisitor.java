// Stand-in for the IntelliJ Platform: a Java PSI visitor that walks the whole tree, written from the plug-in's call sites.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public abstract class JavaRecursiveElementWalkingVisitor extends JavaElementVisitor {
    @Override
    public void visitElement(PsiElement element) {
        element.acceptChildren(this);
    }
}
