// Stand-in for the IntelliJ Platform: an item of the completion list, written from the plug-in's call sites.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LookupElement {
    public abstract String getLookupString();

    /** What the list shows: the text, then the type text in grey. */
    public String getPresentableText() {
        return getLookupString();
    }

    public String getTypeText() {
        return null;
    }

    public void handleInsert(InsertionContext context) {
    }

    @Override
    public String toString() {
        return getLookupString();
    }
}
