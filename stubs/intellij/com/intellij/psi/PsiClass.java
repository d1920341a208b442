// Stand-in for the IntelliJ Platform: a Java class in PSI, written from the plug-in's call sites.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiClass extends PsiElement {
    String getQualifiedName();

    String getName();
}
