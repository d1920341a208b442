// Stand-in for the IntelliJ Platform: HTMLEditorKitBuilder, builds an HTMLEditorKit with view factory extensions and a style sheet, written from the plug-in's call sites.
package com.intellij.util.ui;

import javax.swing.text.Document;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTMLEditorKitBuilder {
    private final List<ExtendableHTMLViewFactory.Extension> extensions = new ArrayList<>();
    private StyleSheet styleSheet;

    public HTMLEditorKitBuilder() {}

    public HTMLEditorKitBuilder withViewFactoryExtensions(ExtendableHTMLViewFactory.Extension... extensions) {
        this.extensions.addAll(Arrays.asList(extensions));
        return this;
    }

    public HTMLEditorKitBuilder withStyleSheet(StyleSheet styleSheet) {
        this.styleSheet = styleSheet;
        return this;
    }

    public HTMLEditorKit build() {
        final ViewFactory factory = new ExtendableHTMLViewFactory(new ArrayList<>(extensions));
        final StyleSheet sheet = styleSheet;
        return new HTMLEditorKit() {
            private StyleSheet own;

            @Override
            public ViewFactory getViewFactory() {
                return factory;
            }

            @Override
            public StyleSheet getStyleSheet() {
                if (own == null) {
                    own = new StyleSheet();
                    own.addStyleSheet(sheet == null ? StyleSheetUtil.getDefaultStyleSheet() : sheet);
                }
                return own;
            }

            @Override
            public Document createDefaultDocument() {
                HTMLDocument doc = (HTMLDocument) super.createDefaultDocument();
                doc.setAsynchronousLoadPriority(-1);
                return doc;
            }
        };
    }
}
