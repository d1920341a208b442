// Stand-in for the IntelliJ Platform: an import statement of a Java file, written from the plug-in's call sites.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiImportStatementBase extends PsiElement {
    boolean isOnDemand();

    PsiJavaCodeReferenceElement getImportReference();

    PsiElement resolve();
}
