// Stand-in for the IntelliJ Platform: HyperlinkLabel, a clickable link label that notifies hyperlink listeners, written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.ide.BrowserUtil;

import javax.swing.JLabel;
import javax.swing.event.EventListenerList;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class HyperlinkLabel extends JLabel {
    private final EventListenerList hyperlinkListeners = new EventListenerList();
    private String hyperlinkText;
    private String hyperlinkTarget;

    public HyperlinkLabel(String text) {
        setHyperlinkText(text);
        setForeground(JBUIColors.LINK);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) fireHyperlinkEvent(e);
            }
        });
    }

    public HyperlinkLabel() {
        this("");
    }

    public void setHyperlinkText(String text) {
        hyperlinkText = text;
        setText("<html><u>" + (text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")) + "</u></html>");
    }

    public void setHyperlinkTarget(String url) {
        hyperlinkTarget = url;
    }

    public String getHyperlinkTarget() {
        return hyperlinkTarget;
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        hyperlinkListeners.add(HyperlinkListener.class, listener);
    }

    protected void fireHyperlinkEvent(MouseEvent inputEvent) {
        HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, hyperlinkTarget, null, inputEvent);
        for (HyperlinkListener l : hyperlinkListeners.getListeners(HyperlinkListener.class)) {
            l.hyperlinkUpdate(event);
        }
        if (hyperlinkTarget != null) BrowserUtil.browse(hyperlinkTarget);
    }

    /** Link colour shared by the link components. */
    static final class JBUIColors {
        static final java.awt.Color LINK = JBColor.namedColor("Link.activeForeground", new JBColor(0x2470B3, 0x589DF6));
    }
}
