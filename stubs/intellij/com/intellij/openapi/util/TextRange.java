// Stand-in for the IntelliJ Platform: TextRange (a [start, end) offset range), written from the plug-in's call sites.
package com.intellij.openapi.util;

public class TextRange implements Segment {
    public static final TextRange EMPTY_RANGE = new TextRange(0, 0);
    private final int startOffset;
    private final int endOffset;

    public TextRange(int startOffset, int endOffset) {
        if (startOffset > endOffset || startOffset < 0) {
            throw new IllegalArgumentException("Invalid range: (" + startOffset + "," + endOffset + ")");
        }
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public static TextRange create(int startOffset, int endOffset) {
        return new TextRange(startOffset, endOffset);
    }

    public static TextRange from(int offset, int length) {
        return new TextRange(offset, offset + length);
    }

    @Override
    public int getStartOffset() {
        return startOffset;
    }

    @Override
    public int getEndOffset() {
        return endOffset;
    }

    public int getLength() {
        return endOffset - startOffset;
    }

    public boolean isEmpty() {
        return startOffset >= endOffset;
    }

    public boolean contains(int offset) {
        return startOffset <= offset && offset < endOffset;
    }

    public boolean contains(TextRange range) {
        return startOffset <= range.startOffset && range.endOffset <= endOffset;
    }

    public boolean intersects(TextRange range) {
        return Math.max(startOffset, range.startOffset) <= Math.min(endOffset, range.endOffset);
    }

    public String substring(String text) {
        return text.substring(startOffset, endOffset);
    }

    public TextRange shiftRight(int delta) {
        return new TextRange(startOffset + delta, endOffset + delta);
    }

    public TextRange grown(int delta) {
        return new TextRange(startOffset, endOffset + delta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextRange && ((TextRange) o).startOffset == startOffset && ((TextRange) o).endOffset == endOffset;
    }

    @Override
    public int hashCode() {
        return startOffset + endOffset;
    }

    @Override
    public String toString() {
        return "(" + startOffset + "," + endOffset + ")";
    }
}
