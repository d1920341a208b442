// Stand-in for the IntelliJ Platform: the import list of a Java file, written from the plug-in's call sites.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiImportList extends PsiElement {
    PsiImportStatementBase [] getAllImportStatements();
}
