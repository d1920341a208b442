// Stand-in for the IntelliJ Platform: a token of a plain file (word, string literal, punctuation or whitespace), written from the plug-in's call sites.
package com.intellij.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PsiPlainElement extends PsiElementBase {
    public enum Kind { WORD, STRING, PUNCTUATION, WHITESPACE, LITERAL }

    private final PsiFile file;
    private final PsiElement parent;
    private final Kind kind;
    private final TextRange range;
    private final String text;
    private final List<PsiElement> children = new ArrayList<>();

    PsiPlainElement(PsiFile file, PsiElement parent, Kind kind, TextRange range, String text) {
        this.file = file;
        this.parent = parent;
        this.kind = kind;
        this.range = range;
        this.text = text;
    }

    void addChild(PsiElement child) {
        children.add(child);
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isWhitespace() {
        return kind == Kind.WHITESPACE;
    }

    @Override
    public PsiElement [] getChildren() {
        return children.toArray(PsiElement.EMPTY_ARRAY);
    }

    @Override
    public PsiElement getParent() {
        return parent;
    }

    @Override
    public PsiFile getContainingFile() {
        return file;
    }

    @Override
    public TextRange getTextRange() {
        return range;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "PsiPlainElement(" + kind + ")";
    }
}
