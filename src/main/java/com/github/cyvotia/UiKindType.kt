/*
 * Names three UI kinds: chat, edits and agent.
 */
package com.github.cyvotia

enum class UiKindType {
    CHAT,
    EDITS,
    AGENT,
}
