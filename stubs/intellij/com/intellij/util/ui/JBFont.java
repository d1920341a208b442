// Stand-in for the IntelliJ Platform: JBFont, a Font derived from the UI label font, written from the plug-in's call sites.
package com.intellij.util.ui;

import java.awt.Font;

public class JBFont extends Font {
    protected JBFont(Font font) {
        super(font);
    }

    public static JBFont create(Font font) {
        return font instanceof JBFont ? (JBFont) font : new JBFont(font);
    }

    public static JBFont label() {
        return JBUI.Fonts.label();
    }

}
