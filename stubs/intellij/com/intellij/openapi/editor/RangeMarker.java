// Stand-in for the IntelliJ Platform: a range of a document that moves with edits, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface RangeMarker {
    Document getDocument();

    int getStartOffset();

    int getEndOffset();

    boolean isValid();

    void dispose();

    default TextRange getTextRange() {
        return new TextRange(getStartOffset(), getEndOffset());
    }
}
