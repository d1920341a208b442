// Stand-in for the IntelliJ Platform: JBScrollPane, a JScrollPane with platform defaults, written from the plug-in's call sites.
package com.intellij.ui.components;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ViewportLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

public class JBScrollPane extends JScrollPane {
    /** Which scroll bars are flipped to the opposite side; kept as a client property keyed by this class. */
    public enum Flip { NONE, VERTICAL, HORIZONTAL, BOTH }

    public JBScrollPane() {
        super();
        init();
    }

    public JBScrollPane(Component view) {
        super(view);
        init();
    }

    public JBScrollPane(int vsbPolicy, int hsbPolicy) {
        super(vsbPolicy, hsbPolicy);
        init();
    }

    public JBScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
        init();
    }

    /** As the platform's viewport: while the vertical scroll bar is never shown, the view is as high as the viewport. */
    @Override
    protected JViewport createViewport() {
        JViewport viewport = new JViewport();
        viewport.setLayout(new ViewportLayout() {
            @Override
            public void layoutContainer(Container parent) {
                super.layoutContainer(parent);
                if (viewport.getView() == null || getVerticalScrollBarPolicy() != VERTICAL_SCROLLBAR_NEVER) return;
                viewport.setViewPosition(new Point(viewport.getViewPosition().x, 0));
                viewport.setViewSize(new Dimension(viewport.getViewSize().width, viewport.getExtentSize().height));
            }
        });
        return viewport;
    }

    private void init() {
        getVerticalScrollBar().setUnitIncrement(16);
        getHorizontalScrollBar().setUnitIncrement(16);
        setViewportBorder(BorderFactory.createEmptyBorder());
    }
}
