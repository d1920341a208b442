/*
 * Forwards every editor document edit to LSPManager, which chooses between an incremental and a
 * full-text change notification.
 */
package com.github.cyvotia.lsp;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

public class LSPDocumentListener implements DocumentListener {
    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        LSPManager.getInstance().notifyDidChange(event);
    }
}
