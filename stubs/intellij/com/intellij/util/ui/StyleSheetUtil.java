// Stand-in for the IntelliJ Platform: StyleSheetUtil, the default HTML style sheet, written from the plug-in's call sites.
package com.intellij.util.ui;

import javax.swing.text.html.StyleSheet;
import java.net.MalformedURLException;
import java.net.URI;

public final class StyleSheetUtil {
    private StyleSheetUtil() {}

    /** Swing's default.css read anew from the runtime: not the kits' shared default sheet, which any HTMLEditorKit.setStyleSheet replaces. */
    public static StyleSheet getDefaultStyleSheet() {
        StyleSheet sheet = new StyleSheet();
        try {
            sheet.importStyleSheet(URI.create("jrt:/java.desktop/javax/swing/text/html/default.css").toURL());
        }
        catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        return sheet;
    }

}
