// Stand-in for the IntelliJ Platform: the inlays of an editor, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface InlayModel {
    <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, T renderer);

    <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer);

    <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, boolean relatesToPrecedingText, boolean showAbove,
                                                                               int priority, T renderer);

    <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, boolean relatesToPrecedingText, T renderer);

    List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset);

    <T> List<Inlay<? extends T>> getInlineElementsInRange(int startOffset, int endOffset, Class<T> type);

    List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset);

    <T> List<Inlay<? extends T>> getBlockElementsInRange(int startOffset, int endOffset, Class<T> type);

    List<Inlay<?>> getAfterLineEndElementsInRange(int startOffset, int endOffset);

    <T> List<Inlay<? extends T>> getAfterLineEndElementsInRange(int startOffset, int endOffset, Class<T> type);
}
