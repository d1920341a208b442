package com.github.cyvotia.chat.inline

/**
 * When an editor action is routed to the inline chat instead of the editor.
 */
enum class ActionScope {
    /**
     * Only while the inline chat's input field has the focus.
     */
    INPUT_FOCUSED,

    /**
     * While any part of the inline chat has the focus.
     */
    INLINE_CHAT_FOCUSED,

    /**
     * Whenever an inline chat is open in the editor, wherever the focus is.
     */
    INLINE_CHAT_OPENED,
}
