/*
 * A named Git remote together with the first URL configured for it.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

data class GitRemote(
    val name: String,
    val url: String
)
