/*
 * Sealed entries for a chat mode list: either a chat mode or an action link, each with a mutable
 * separator-above flag.
 */
package com.github.cyvotia.agent.chatMode.component

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.intellij.ui.components.ActionLink

sealed class ChatModeItem(
    var hasSeparatorAbove: Boolean
) {
    class Mode(val mode: ChatMode, hasSeparatorAbove: Boolean) : ChatModeItem(hasSeparatorAbove)
    class Action(val actionLink: ActionLink, hasSeparatorAbove: Boolean) : ChatModeItem(hasSeparatorAbove)
}
