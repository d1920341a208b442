// Stand-in for the IntelliJ Platform: a reference to a Java class or package in code, written from the plug-in's call sites.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiJavaCodeReferenceElement extends PsiElement {
    PsiElement getQualifier();

    String getReferenceName();

    String getQualifiedName();

    PsiElement resolve();
}
