/*
 * Contract for reading the current project's Git metadata, returning null when it cannot be
 * gathered.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

interface GitMetadataService {
    fun getMetadata(): GitMetadata?
}
