// Stand-in for the IntelliJ Platform: LinkLabel, a label that looks and acts like a hyperlink, written from the plug-in's call sites.
package com.intellij.ui.components.labels;

import com.intellij.ui.JBColor;

import javax.swing.Icon;
import javax.swing.JLabel;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class LinkLabel<T> extends JLabel {
    private LinkListener<T> listener;
    private T linkData;

    public LinkLabel(String text, Icon icon) {
        super(text, icon, LEFT);
        setForeground(JBColor.namedColor("Link.activeForeground", new JBColor(0x2470B3, 0x589DF6)));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) doClick();
            }
        });
    }

    public LinkLabel(String text, Icon icon, LinkListener<T> listener) {
        this(text, icon);
        setListener(listener, null);
    }

    public LinkLabel() {
        this("", null);
    }

    public void setListener(LinkListener<T> listener, T linkData) {
        this.listener = listener;
        this.linkData = linkData;
    }

    public void doClick() {
        if (listener != null && isEnabled()) listener.linkSelected(this, linkData);
    }
}
