/*
 * Two-value flag telling whether a chat mode has been set yet.
 */
package com.github.cyvotia.agent.chatMode

enum class ChatModeState {
    UNSET,
    SET
}
