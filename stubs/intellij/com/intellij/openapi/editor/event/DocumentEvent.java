// Stand-in for the IntelliJ Platform: one change of a document's text, written from the plug-in's call sites.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

import java.util.EventObject;

public class DocumentEvent extends EventObject {
    private final int offset;
    private final CharSequence oldFragment;
    private final CharSequence newFragment;
    /**
     * This value is stored but never exposed, since this stub has no getOldTimeStamp, which the
     * platform's DocumentEvent offers.
     */
    private final long oldTimeStamp;
    private final boolean wholeTextReplaced;

    public DocumentEvent(Document document, int offset, CharSequence oldFragment, CharSequence newFragment,
                         long oldTimeStamp, boolean wholeTextReplaced) {
        super(document);
        this.offset = offset;
        this.oldFragment = oldFragment;
        this.newFragment = newFragment;
        this.oldTimeStamp = oldTimeStamp;
        this.wholeTextReplaced = wholeTextReplaced;
    }

    public Document getDocument() {
        return (Document) getSource();
    }

    public int getOffset() {
        return offset;
    }

    public int getOldLength() {
        return oldFragment.length();
    }

    public int getNewLength() {
        return newFragment.length();
    }

    public CharSequence getOldFragment() {
        return oldFragment;
    }

    public CharSequence getNewFragment() {
        return newFragment;
    }

    public boolean isWholeTextReplaced() {
        return wholeTextReplaced;
    }

    @Override
    public String toString() {
        return "DocumentEvent[offset=" + offset + ", old='" + oldFragment + "', new='" + newFragment + "']";
    }
}
