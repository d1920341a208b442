// Stand-in for the IntelliJ Platform: JBLabel, a JLabel that can wrap its text, written from the plug-in's call sites.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
    private boolean allowAutoWrapping = false;

    public JBLabel() {
        super();
    }

    public JBLabel(String text) {
        super(text);
    }

    public JBLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public JBLabel(Icon icon) {
        super(icon);
    }

    public JBLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }

    public JBLabel(Icon icon, int horizontalAlignment) {
        super(icon, horizontalAlignment);
    }

    /** When on, plain text is shown as HTML so that it wraps at the label's width. */
    public void setAllowAutoWrapping(boolean allow) {
        allowAutoWrapping = allow;
        setText(super.getText());
    }

    @Override
    public void setText(String text) {
        if (allowAutoWrapping && text != null && !text.regionMatches(true, 0, "<html>", 0, 6)) {
            text = "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>";
        }
        super.setText(text);
    }
}
