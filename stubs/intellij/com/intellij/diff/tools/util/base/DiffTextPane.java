// Stand-in for the IntelliJ Platform: a read-only text area of a diff viewer that marks whole lines, written from the plug-in's call sites.
package com.intellij.diff.tools.util.base;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import java.awt.Color;
import java.awt.Font;

public class DiffTextPane extends JTextArea {
    public DiffTextPane() {
        setEditable(false);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont() == null ? 12 : getFont().getSize()));
    }

    /** Shows {@code text} and marks lines [start, end) of each range with its color. */
    public void show(String text, int[][] lineRanges, Color[] colors) {
        if (!text.equals(getText())) setText(text);
        getHighlighter().removeAllHighlights();
        for (int i = 0; i < lineRanges.length; i++) {
            int start = lineRanges[i][0];
            int end = lineRanges[i][1];
            if (end <= start) continue;
            try {
                int from = getLineStartOffset(Math.min(start, getLineCount() - 1));
                int to = getLineEndOffset(Math.min(end - 1, getLineCount() - 1));
                getHighlighter().addHighlight(from, Math.max(from, to), new DefaultHighlighter.DefaultHighlightPainter(colors[i]));
            } catch (BadLocationException ignored) {
                // text changed under us; the next comparison marks it again
            }
        }
    }
}
