// Stand-in for the IntelliJ Platform: a highlighted range of a markup model, written from the plug-in's call sites.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RangeHighlighter extends RangeMarker {
    int getLayer();

    HighlighterTargetArea getTargetArea();

    TextAttributesKey getTextAttributesKey();

    TextAttributes getTextAttributes(EditorColorsScheme scheme);

    void setTextAttributes(TextAttributes textAttributes);

    GutterIconRenderer getGutterIconRenderer();

    void setGutterIconRenderer(GutterIconRenderer renderer);

    Object getErrorStripeTooltip();

    void setErrorStripeTooltip(Object tooltipObject);
}
