/*
 * Supplies a key stroke executor for a given editor, or null.
 */
package com.github.cyvotia.chat.inline

import com.intellij.openapi.editor.Editor

interface KeyStrokeExecutorProvider {
    fun keyStrokeExecutor(editor: Editor): KeyStrokeExecutor?
}
