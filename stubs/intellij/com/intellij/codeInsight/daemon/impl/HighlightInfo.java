// Stand-in for the IntelliJ Platform: a problem or highlight found in a document, written from the plug-in's call sites.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offsets here are fixed when the info is built and do not follow later edits of the document,
 * unlike the platform's, which reads them from the info's attached highlighter while it is valid.
 */
public class HighlightInfo {
    private final HighlightSeverity severity;
    private final int startOffset;
    private final int endOffset;
    private final String description;

    public HighlightInfo(HighlightSeverity severity, int startOffset, int endOffset, String description) {
        this.severity = severity;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.description = description;
    }

    public HighlightSeverity getSeverity() {
        return severity;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "HighlightInfo(" + severity + " " + startOffset + ".." + endOffset + ": " + description + ")";
    }
}
