// Stand-in for the IntelliJ Platform: EditorCustomization, a change applied to an editor when an editor field creates it, written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;

@FunctionalInterface
public interface EditorCustomization {
    void customize(EditorEx editor);
}
