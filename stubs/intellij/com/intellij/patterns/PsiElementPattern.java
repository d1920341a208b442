// Stand-in for the IntelliJ Platform: a pattern of PSI elements (text, parent, preceding leaf), written from the plug-in's call sites.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiPlainElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.List;

public abstract class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> extends ObjectPattern<T, Self> {
    protected PsiElementPattern(Class<T> aClass) {
        super(aClass);
    }

    public Self withText(String text) {
        return with(new PatternCondition<T>("withText") {
            @Override
            public boolean accepts(T t, ProcessingContext context) {
                return text.equals(t.getText());
            }
        });
    }

    public Self withText(ElementPattern<String> pattern) {
        return with(new PatternCondition<T>("withText") {
            @Override
            public boolean accepts(T t, ProcessingContext context) {
                return pattern.accepts(t.getText(), context);
            }
        });
    }

    public Self withParent(ElementPattern<? extends PsiElement> pattern) {
        return with(new PatternCondition<T>("withParent") {
            @Override
            public boolean accepts(T t, ProcessingContext context) {
                PsiElement parent = t.getParent();
                return parent != null && pattern.accepts(parent, context);
            }
        });
    }

    /** The element's previous leaf, whitespace skipped, has one of the texts. */
    public Self afterLeaf(String... texts) {
        List<String> wanted = Arrays.asList(texts);
        return with(new PatternCondition<T>("afterLeaf") {
            @Override
            public boolean accepts(T t, ProcessingContext context) {
                PsiElement leaf = PsiTreeUtil.prevLeaf(t);
                while (leaf != null && (leaf instanceof PsiPlainElement && ((PsiPlainElement) leaf).isWhitespace()
                                        || leaf.getText() == null || leaf.getText().isBlank())) {
                    leaf = PsiTreeUtil.prevLeaf(leaf);
                }
                return leaf != null && wanted.contains(leaf.getText());
            }
        });
    }

    public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
        public Capture(Class<T> aClass) {
            super(aClass);
        }
    }
}
