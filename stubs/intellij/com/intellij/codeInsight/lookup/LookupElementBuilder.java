// Stand-in for the IntelliJ Platform: a completion item built from a string, written from the plug-in's call sites.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the platform's builder, this one does not override equals and hashCode, so two builders
 * with the same fields count as different items.
 */
public final class LookupElementBuilder extends LookupElement {
    private final String lookupString;
    private final String presentableText;
    private final String typeText;
    private final InsertHandler<LookupElement> insertHandler;

    private LookupElementBuilder(String lookupString, String presentableText, String typeText, InsertHandler<LookupElement> insertHandler) {
        this.lookupString = lookupString;
        this.presentableText = presentableText;
        this.typeText = typeText;
        this.insertHandler = insertHandler;
    }

    public static LookupElementBuilder create(String lookupString) {
        return new LookupElementBuilder(lookupString, lookupString, null, null);
    }

    public LookupElementBuilder withPresentableText(String text) {
        return new LookupElementBuilder(lookupString, text, typeText, insertHandler);
    }

    public LookupElementBuilder withTypeText(String text) {
        return new LookupElementBuilder(lookupString, presentableText, text, insertHandler);
    }

    public LookupElementBuilder withInsertHandler(InsertHandler<LookupElement> handler) {
        return new LookupElementBuilder(lookupString, presentableText, typeText, handler);
    }

    @Override
    public String getLookupString() {
        return lookupString;
    }

    @Override
    public String getPresentableText() {
        return presentableText;
    }

    @Override
    public String getTypeText() {
        return typeText;
    }

    @Override
    public void handleInsert(InsertionContext context) {
        if (insertHandler != null) insertHandler.handleInsert(context, this);
    }
}
