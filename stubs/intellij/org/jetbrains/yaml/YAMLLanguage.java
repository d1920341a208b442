// Stand-in for the IntelliJ Platform: the YAML language of the YAML plug-in, written from the plug-in's call sites.
package org.jetbrains.yaml;

import com.intellij.lang.Language;

public class YAMLLanguage extends Language {
    public static final YAMLLanguage INSTANCE = new YAMLLanguage();

    private YAMLLanguage() { super("yaml"); }
}
