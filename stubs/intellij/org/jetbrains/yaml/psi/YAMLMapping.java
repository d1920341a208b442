// Stand-in for the IntelliJ Platform: a YAML mapping element, written from the plug-in's call sites.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;

public interface YAMLMapping extends PsiElement {
}
