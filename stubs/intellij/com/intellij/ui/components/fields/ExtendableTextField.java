// Stand-in for the IntelliJ Platform: ExtendableTextField, a text field with clickable icons at its end, written from the plug-in's call sites.
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;

import javax.swing.Icon;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Every icon is drawn at the right end, the first extension outermost, and extensionAt walks them
 * in the same order; the platform's field can also place an extension before the text.
 */
public class ExtendableTextField extends JBTextField implements ExtendableTextComponent {
    private static final int GAP = 4;
    private final List<Extension> extensions = new ArrayList<>();
    private Extension hovered;

    public ExtendableTextField() {
        this("", 0);
    }

    public ExtendableTextField(int columns) {
        this("", columns);
    }

    public ExtendableTextField(String text, int columns) {
        super(text, columns);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                Extension ext = extensionAt(e.getX());
                if (ext != hovered) {
                    hovered = ext;
                    setCursor(Cursor.getPredefinedCursor(ext != null && ext.getActionOnClick() != null ? Cursor.HAND_CURSOR : Cursor.TEXT_CURSOR));
                    setToolTipText(ext != null ? ext.getTooltip() : null);
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hovered = null;
                repaint();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                Extension ext = extensionAt(e.getX());
                if (ext != null && ext.getActionOnClick() != null) {
                    e.consume();
                    ext.getActionOnClick().run();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private int extensionsWidth() {
        int w = 0;
        if (extensions == null) return 0; // called by the superclass constructor
        for (Extension e : extensions) {
            Icon icon = e.getIcon(false);
            if (icon != null) w += icon.getIconWidth() + GAP;
        }
        return w;
    }

    private Extension extensionAt(int x) {
        int right = getWidth() - super.getInsets().right;
        for (Extension e : extensions) {
            Icon icon = e.getIcon(false);
            if (icon == null) continue;
            int left = right - icon.getIconWidth() - GAP;
            if (x >= left && x < right) return e;
            right = left;
        }
        return null;
    }

    @Override
    public Insets getInsets() {
        Insets in = super.getInsets();
        return new Insets(in.top, in.left, in.bottom, in.right + extensionsWidth());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (extensions == null) return;
        int right = getWidth() - super.getInsets().right;
        for (Extension e : extensions) {
            Icon icon = e.getIcon(e == hovered);
            if (icon == null) continue;
            int x = right - icon.getIconWidth() - GAP / 2;
            icon.paintIcon(this, g, x, (getHeight() - icon.getIconHeight()) / 2);
            right -= icon.getIconWidth() + GAP;
        }
    }

    @Override
    public List<Extension> getExtensions() {
        return Collections.unmodifiableList(extensions);
    }

    @Override
    public void setExtensions(Extension... extensions) {
        setExtensions(Arrays.asList(extensions));
    }

    @Override
    public void setExtensions(Collection<? extends Extension> extensions) {
        this.extensions.clear();
        this.extensions.addAll(extensions);
        revalidate();
        repaint();
    }

    @Override
    public void addExtension(Extension extension) {
        extensions.add(extension);
        revalidate();
        repaint();
    }

    @Override
    public void removeExtension(Extension extension) {
        extensions.remove(extension);
        revalidate();
        repaint();
    }
}
