// Stand-in for the IntelliJ Platform: the Markdown element types the plug-in looks for, written from the plug-in's call sites.
package org.intellij.plugins.markdown.lang;

import com.intellij.psi.tree.IElementType;

public interface MarkdownElementTypes {
    /** The front matter block (YAML between --- lines) at the top of a Markdown file. */
    IElementType FRONT_MATTER_HEADER = new IElementType("FRONT_MATTER_HEADER", MarkdownLanguage.INSTANCE);
}
