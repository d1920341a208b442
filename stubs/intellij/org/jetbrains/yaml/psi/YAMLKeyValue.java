// Stand-in for the IntelliJ Platform: a YAML key-value pair element, written from the plug-in's call sites.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;

public interface YAMLKeyValue extends PsiElement {
    /** The key's text, without quotes. */
    String getKeyText();
}
