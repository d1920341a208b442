// Stand-in for the IntelliJ Platform: a node of a syntax tree, written from the plug-in's call sites.
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ASTNode {
    IElementType getElementType();

    String getText();

    TextRange getTextRange();

    PsiElement getPsi();
}
