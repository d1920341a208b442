// Stand-in for the IntelliJ Platform: the editor's incremental find action and its switch-off key, written from the plug-in's call sites.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.util.Key;

public final class IncrementalFindAction {
    public static final Key<Boolean> SEARCH_DISABLED = Key.create("EDITOR_SEARCH_DISABLED");

    private IncrementalFindAction() {
    }
}
