// Stand-in for the IntelliJ Platform: the Swing text component that shows an editor's document, highlighters and inlays, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;

import javax.swing.JTextPane;
import javax.swing.JViewport;
import java.awt.*;
import java.awt.geom.Rectangle2D;

public class EditorComponentImpl extends JTextPane implements com.intellij.openapi.actionSystem.DataProvider {
    private final EditorImpl editor;

    EditorComponentImpl(EditorImpl editor) {
        this.editor = editor;
        setOpaque(false);
        setLayout(null);
    }

    public EditorImpl getEditor() {
        return editor;
    }

    /** Answers the editor, its project and its file to actions run from this component. */
    @Override
    public @org.jetbrains.annotations.Nullable Object getData(String dataId) {
        switch (dataId) {
            case "editor":
            case "host.editor":
                return editor;
            case "project":
                return editor.getProject();
            case "virtualFile":
                return editor.getVirtualFile();
            case "virtualFileArray":
                return editor.getVirtualFile() == null ? null : new com.intellij.openapi.vfs.VirtualFile[]{editor.getVirtualFile()};
            default:
                return null;
        }
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        if (editor.getSettings().isUseSoftWraps()) return true;
        Container parent = getParent();
        return parent instanceof JViewport && getUI().getPreferredSize(this).width <= parent.getWidth();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(editor.getBackgroundColor());
            g2.fillRect(0, 0, getWidth(), getHeight());
            paintHighlighterBackgrounds(g2);
        } finally {
            g2.dispose();
        }
        super.paintComponent(g);
        Graphics2D g3 = (Graphics2D) g.create();
        try {
            paintInlays(g3);
        } finally {
            g3.dispose();
        }
    }

    private void paintHighlighterBackgrounds(Graphics2D g) {
        int length = getDocument().getLength();
        for (RangeHighlighter h : editor.allHighlightersForPaint()) {
            TextAttributes attributes = h.getTextAttributes(editor.getColorsScheme());
            if (attributes == null) continue;
            int start = Math.min(h.getStartOffset(), length);
            int end = Math.min(h.getEndOffset(), length);
            try {
                boolean wholeLines = h.getTargetArea() == com.intellij.openapi.editor.markup.HighlighterTargetArea.LINES_IN_RANGE;
                Rectangle2D a = modelToView2D(start);
                Rectangle2D b = modelToView2D(end);
                if (a == null || b == null) continue;
                Color background = attributes.getBackgroundColor();
                if (background != null) {
                    g.setColor(background);
                    if (wholeLines || a.getY() != b.getY()) {
                        int top = (int) a.getY();
                        int bottom = (int) (b.getY() + b.getHeight());
                        if (wholeLines) {
                            g.fillRect(0, top, getWidth(), bottom - top);
                        } else {
                            g.fillRect((int) a.getX(), top, getWidth() - (int) a.getX(), (int) a.getHeight());
                            g.fillRect(0, (int) (a.getY() + a.getHeight()), getWidth(), (int) (b.getY() - a.getY() - a.getHeight()));
                            g.fillRect(0, (int) b.getY(), (int) b.getX(), (int) b.getHeight());
                        }
                    } else {
                        g.fillRect((int) a.getX(), (int) a.getY(), Math.max(1, (int) (b.getX() - a.getX())), (int) a.getHeight());
                    }
                }
                Color effect = attributes.getEffectColor();
                // Any effect type is drawn as one straight line under the range, and only when the
                // range stays on one visual line; the platform draws each effect type in its own
                // form, such as waves, boxes or strikeouts, and also draws effects across lines.
                if (effect != null && attributes.getEffectType() != null && a.getY() == b.getY()) {
                    g.setColor(effect);
                    int y = (int) (a.getY() + a.getHeight()) - 1;
                    g.drawLine((int) a.getX(), y, (int) b.getX(), y);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void paintInlays(Graphics2D g) {
        editor.updateInlayBounds();
        Rectangle clip = g.getClipBounds();
        for (InlayImpl<?> inlay : editor.allInlays()) {
            Rectangle bounds = inlay.getBounds();
            if (bounds == null || (clip != null && !clip.intersects(bounds))) continue;
            Graphics2D ig = (Graphics2D) g.create();
            try {
                TextAttributes attributes = new TextAttributes();
                attributes.setForegroundColor(getForeground());
                attributes.setBackgroundColor(editor.getBackgroundColor());
                ig.setFont(getFont());
                paintInlay(inlay, ig, bounds, attributes);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                ig.dispose();
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void paintInlay(Inlay inlay, Graphics2D g, Rectangle bounds, TextAttributes attributes) {
        inlay.getRenderer().paint(inlay, g, new Rectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height), attributes);
    }
}
