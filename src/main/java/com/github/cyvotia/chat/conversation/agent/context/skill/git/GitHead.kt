/*
 * Holds the current branch name and, when one is tracked, its upstream remote.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

data class GitHead(
    val name: String,
    val upstream: GitRemote?
)
