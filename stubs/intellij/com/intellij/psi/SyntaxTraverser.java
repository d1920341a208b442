// Stand-in for the IntelliJ Platform: walks a PSI tree, written from the plug-in's call sites.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class SyntaxTraverser<T> {
    private final T root;
    private final java.util.function.Function<T, List<T>> children;

    private SyntaxTraverser(T root, java.util.function.Function<T, List<T>> children) {
        this.root = root;
        this.children = children;
    }

    public static SyntaxTraverser<PsiElement> psiTraverser(PsiElement root) {
        return new SyntaxTraverser<>(root, e -> List.of(e.getChildren()));
    }

    /** The root and then each subtree, parents before their children. */
    public Iterable<T> preOrderDfsTraversal() {
        List<T> result = new ArrayList<>();
        Deque<T> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            T node = stack.pop();
            result.add(node);
            List<T> kids = children.apply(node);
            for (int i = kids.size() - 1; i >= 0; i--) stack.push(kids.get(i));
        }
        return result;
    }

    public Iterable<T> traverse() {
        return preOrderDfsTraversal();
    }
}
