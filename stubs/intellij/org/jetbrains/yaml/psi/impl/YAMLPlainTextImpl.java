// Stand-in for the IntelliJ Platform: a plain (unquoted) YAML scalar element, written from the plug-in's call sites.
package org.jetbrains.yaml.psi.impl;

import com.intellij.psi.PsiElement;

public abstract class YAMLPlainTextImpl implements PsiElement {
}
