// Stand-in for the IntelliJ Platform: walks up and down PSI trees, written from the plug-in's call sites.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PsiTreeUtil {
    private PsiTreeUtil() {
    }

    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass) {
        return getParentOfType(element, aClass, true);
    }

    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict) {
        if (element == null) return null;
        PsiElement current = strict ? element.getParent() : element;
        while (current != null) {
            if (aClass.isInstance(current)) return aClass.cast(current);
            if (current instanceof PsiFile) return null;
            current = current.getParent();
        }
        return null;
    }

    public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<T> aClass) {
        List<T> result = new ArrayList<>();
        if (element == null) return result;
        for (PsiElement child : element.getChildren()) {
            if (aClass.isInstance(child)) result.add(aClass.cast(child));
            result.addAll(findChildrenOfType(child, aClass));
        }
        return result;
    }

    /** The leaf before the element (its previous sibling's last leaf, or a parent's previous sibling). */
    public static PsiElement prevLeaf(PsiElement element) {
        PsiElement current = element;
        while (current != null) {
            PsiElement prev = current.getPrevSibling();
            if (prev != null) {
                PsiElement last = prev;
                while (last.getLastChild() != null) last = last.getLastChild();
                return last;
            }
            current = current.getParent();
            if (current instanceof PsiFile) return null;
        }
        return null;
    }
}
