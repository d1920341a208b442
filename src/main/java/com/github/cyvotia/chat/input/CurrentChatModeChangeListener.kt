package com.github.cyvotia.chat.input

/**
 * Told by [CurrentChatModeHolder] each time the project's current chat mode changes, including
 * when a discarded change puts the old mode back.
 */
fun interface CurrentChatModeChangeListener {
    fun onCurrentChatModeChanged(newMode: ChatMode)
}
