// Stand-in for the IntelliJ Platform: the gutter of an editor (line numbers and gutter icons), written from the plug-in's call sites.
package com.intellij.openapi.editor.ex;

import javax.swing.JComponent;

public abstract class EditorGutterComponentEx extends JComponent {
    public abstract int getWhitespaceSeparatorOffset();
}
