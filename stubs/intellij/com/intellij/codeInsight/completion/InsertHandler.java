// Stand-in for the IntelliJ Platform: what runs after a completion item is inserted, written from the plug-in's call sites.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface InsertHandler<T extends LookupElement> {
    void handleInsert(InsertionContext context, T item);
}
