// Stand-in for the IntelliJ Platform: the highlighters of an editor or a document, written from the plug-in's call sites.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MarkupModel {
    Document getDocument();

    RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes,
                                                  HighlighterTargetArea targetArea);

    RangeHighlighter addRangeHighlighter(TextAttributesKey textAttributesKey, int startOffset, int endOffset, int layer,
                                                  HighlighterTargetArea targetArea);

    RangeHighlighter addLineHighlighter(TextAttributesKey textAttributesKey, int line, int layer);

    RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes textAttributes);

    void removeHighlighter(RangeHighlighter rangeHighlighter);

    void removeAllHighlighters();

    RangeHighlighter [] getAllHighlighters();
}
