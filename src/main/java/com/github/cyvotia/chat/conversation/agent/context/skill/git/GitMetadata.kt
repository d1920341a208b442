/*
 * Bundles the project root, current branch head and remotes; head and remotes may be null.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

data class GitMetadata(
    val path: String,
    val head: GitHead?,
    val remotes: List<GitRemote>?
)
