// Stand-in for the IntelliJ Platform: a visitor of Java PSI elements, written from the plug-in's call sites.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public abstract class JavaElementVisitor extends PsiElementVisitor {
    public void visitReferenceElement(PsiJavaCodeReferenceElement reference) {
        visitElement(reference);
    }

}
