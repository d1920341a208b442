// Stand-in for the IntelliJ Platform: StyleSheetUtil, the default HTML style sheet, written from the plug-in's call sites.
package com.intellij.util.ui;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public final class StyleSheetUtil {
    private StyleSheetUtil() {}

    public static StyleSheet getDefaultStyleSheet() {
        StyleSheet sheet = new StyleSheet();
        sheet.addStyleSheet(new HTMLEditorKit().getStyleSheet());
        return sheet;
    }

}
