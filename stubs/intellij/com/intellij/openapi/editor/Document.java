// Stand-in for the IntelliJ Platform: the text of a file or field, with listeners on change, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Document extends com.intellij.openapi.util.UserDataHolder {
    String getText();

    default String getText(TextRange range) {
        return getText().substring(range.getStartOffset(), range.getEndOffset());
    }

    CharSequence getCharsSequence();

    int getTextLength();

    int getLineCount();

    int getLineNumber(int offset);

    int getLineStartOffset(int line);

    int getLineEndOffset(int line);

    void insertString(int offset, CharSequence s);

    void deleteString(int startOffset, int endOffset);

    void replaceString(int startOffset, int endOffset, CharSequence s);

    void setText(CharSequence text);

    boolean isWritable();

    void setReadOnly(boolean isReadOnly);

    long getModificationStamp();

    void addDocumentListener(DocumentListener listener);

    void addDocumentListener(DocumentListener listener, Disposable parentDisposable);

    void removeDocumentListener(DocumentListener listener);

    RangeMarker createRangeMarker(int startOffset, int endOffset);

    <T> T getUserData(Key<T> key);

    <T> void putUserData(Key<T> key, T value);
}
