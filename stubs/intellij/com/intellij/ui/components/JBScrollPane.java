// Stand-in for the IntelliJ Platform: JBScrollPane, a JScrollPane with platform defaults, written from the plug-in's call sites.
package com.intellij.ui.components;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import java.awt.Component;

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

    private void init() {
        getVerticalScrollBar().setUnitIncrement(16);
        getHorizontalScrollBar().setUnitIncrement(16);
        setViewportBorder(BorderFactory.createEmptyBorder());
    }
}
