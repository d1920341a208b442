package com.github.cyvotia.editor;

/**
 * How much of the shown suggestion one acceptance takes.
 */
public enum CopilotApplyInlayStrategy {
    /** The whole suggestion. */
    WHOLE,
    /** The next word (with the whitespace before it), or the line break and indentation at a line end. */
    NEXT_WORD,
    /** The rest of the current suggestion line, or the next line at a line end. */
    NEXT_LINE
}
