// Stand-in for the IntelliJ Platform: common parts of the plain PSI elements here, written from the plug-in's call sites.
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PsiElementBase implements PsiElement {
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();

    @Override
    public Project getProject() {
        return getManager().getProject();
    }

    @Override
    public PsiManager getManager() {
        PsiFile file = getContainingFile();
        if (file == null) throw new IllegalStateException("No file");
        return file.getManager();
    }

    @Override
    public Language getLanguage() {
        PsiFile file = getContainingFile();
        return file != null ? file.getLanguage() : Language.ANY;
    }

    @Override
    public PsiElement getFirstChild() {
        PsiElement[] children = getChildren();
        return children.length == 0 ? null : children[0];
    }

    @Override
    public PsiElement getLastChild() {
        PsiElement[] children = getChildren();
        return children.length == 0 ? null : children[children.length - 1];
    }

    @Override
    public PsiElement getNextSibling() {
        return sibling(1);
    }

    @Override
    public PsiElement getPrevSibling() {
        return sibling(-1);
    }

    private PsiElement sibling(int step) {
        PsiElement parent = getParent();
        if (parent == null) return null;
        PsiElement[] siblings = parent.getChildren();
        for (int i = 0; i < siblings.length; i++) {
            if (siblings[i] == this) {
                int j = i + step;
                return j >= 0 && j < siblings.length ? siblings[j] : null;
            }
        }
        return null;
    }

    @Override
    public int getStartOffsetInParent() {
        PsiElement parent = getParent();
        return parent == null ? 0 : getTextRange().getStartOffset() - parent.getTextRange().getStartOffset();
    }

    @Override
    public int getTextLength() {
        return getTextRange().getLength();
    }

    @Override
    public int getTextOffset() {
        return getTextRange().getStartOffset();
    }

    @Override
    public PsiElement findElementAt(int offset) {
        for (PsiElement child : getChildren()) {
            TextRange range = child.getTextRange();
            int relative = range.getStartOffset() - getTextRange().getStartOffset();
            if (offset >= relative && offset < relative + range.getLength()) {
                PsiElement deeper = child.findElementAt(offset - relative);
                return deeper != null ? deeper : child;
            }
        }
        return null;
    }

    @Override
    public boolean isValid() {
        PsiFile file = getContainingFile();
        return file != null && file.isValid();
    }

    @Override
    public boolean isPhysical() {
        return true;
    }

    @Override
    public ASTNode getNode() {
        return null;
    }

    @Override
    public void accept(PsiElementVisitor visitor) {
        visitor.visitElement(this);
    }

    @Override
    public void acceptChildren(PsiElementVisitor visitor) {
        for (PsiElement child : getChildren()) child.accept(visitor);
    }

    @Override
    public Icon getIcon(int flags) {
        // Gives no icon at all, where the platform's element base computes one for the element.
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }
}
