package com.github.cyvotia.chat.inline

import com.intellij.openapi.editor.Editor

/**
 * Decides whether an editor action invoked in [Editor] goes to the inline chat.
 */
fun interface ConditionalEditorActionPredicate {
    fun shouldRoute(editor: Editor): Boolean
}
