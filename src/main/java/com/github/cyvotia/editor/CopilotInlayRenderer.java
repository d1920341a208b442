package com.github.cyvotia.editor;

import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Paints ghost text: grey italic editor-font text, one line for the inline part at the caret, one
 * or more lines for the block below the caret line. The color is settings.inlayTextColor when set.
 */
public final class CopilotInlayRenderer implements EditorCustomElementRenderer {
    private static final Color DEFAULT_COLOR = new Color(0x8C, 0x8C, 0x8C);

    private final @NotNull Editor editor;
    private final @NotNull List<String> lines;
    private final boolean block;

    public CopilotInlayRenderer(@NotNull Editor editor, @NotNull List<String> lines, boolean block) {
        this.editor = editor;
        this.block = block;
        int tabSize = Math.max(1, editor.getSettings().getTabSize(editor.getProject()));
        this.lines = lines.stream().map(line -> line.replace("\t", " ".repeat(tabSize))).toList();
    }

    /** The painted lines, tabs expanded. */
    public @NotNull List<String> getLines() {
        return lines;
    }

    /** True for the lines below the caret line, false for the text at the caret. */
    public boolean isBlock() {
        return block;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay<?> inlay) {
        FontMetrics metrics = editor.getContentComponent().getFontMetrics(font());
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        return Math.max(1, width);
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay<?> inlay) {
        return editor.getLineHeight() * Math.max(1, block ? lines.size() : 1);
    }

    @Override
    public void paint(@NotNull Inlay<?> inlay, @NotNull Graphics2D g, @NotNull Rectangle2D targetRegion,
                      @NotNull TextAttributes textAttributes) {
        Font font = font();
        g.setFont(font);
        Color color = CopilotApplicationSettings.settings().inlayTextColor;
        g.setColor(color != null ? color : DEFAULT_COLOR);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics metrics = g.getFontMetrics(font);
        int lineHeight = editor.getLineHeight();
        // Text is centred vertically in each editor line.
        int baseline = (lineHeight + metrics.getAscent() - metrics.getDescent()) / 2;
        int x = (int) targetRegion.getX();
        int y = (int) targetRegion.getY();
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), x, y + i * lineHeight + baseline);
        }
    }

    private @NotNull Font font() {
        return editor.getColorsScheme().getFont(EditorFontType.ITALIC);
    }
}
