// Stand-in for the IntelliJ Platform: the YAML element types the plug-in looks for, written from the plug-in's call sites.
package org.jetbrains.yaml;

import com.intellij.psi.tree.IElementType;

public interface YAMLElementTypes {
    IElementType DOCUMENT = new IElementType("Document ---", YAMLLanguage.INSTANCE);
    IElementType MAPPING = new IElementType("Mapping", YAMLLanguage.INSTANCE);
    IElementType KEY_VALUE_PAIR = new IElementType("Key value pair", YAMLLanguage.INSTANCE);
}
