/*
 * Names an IDE action ID and its scope, INPUT_FOCUSED by default.
 */
package com.github.cyvotia.chat.inline

data class IdeAction(
    val actionId: String,
    val scope: ActionScope = ActionScope.INPUT_FOCUSED
)
