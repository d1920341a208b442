// Stand-in for the IntelliJ Platform: the Markdown language of the Markdown plug-in, written from the plug-in's call sites.
package org.intellij.plugins.markdown.lang;

import com.intellij.lang.Language;

public class MarkdownLanguage extends Language {
    public static final MarkdownLanguage INSTANCE = new MarkdownLanguage();

    private MarkdownLanguage() { super("Markdown"); }
}
