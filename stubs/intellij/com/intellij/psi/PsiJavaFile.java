// Stand-in for the IntelliJ Platform: a Java source file in PSI (read from its text by PsiJavaFileImpl), written from the plug-in's call sites.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiJavaFile extends PsiFile {
    PsiImportList getImportList();

    String getPackageName();

    PsiClass [] getClasses();

    com.intellij.pom.java.LanguageLevel getLanguageLevel();
}
