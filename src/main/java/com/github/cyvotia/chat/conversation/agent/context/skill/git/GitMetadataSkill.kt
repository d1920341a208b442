/*
 * Exposes Git metadata as the conversation skill with id git-metadata. resolveSkill asks the
 * GitMetadataService for metadata and maps the plain model into the Gson-annotated response types,
 * returning null when there is no metadata. The mapping is one to one, so a null head, upstream or
 * remotes list stays null, and remotes keep their order.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

class GitMetadataSkill(
    private val gitMetadataService: GitMetadataService = GitMetadataService()
) : ConversationSkill {
    override val id: String = ID

    override fun resolveSkill(): GitMetadataResponse? {
        val metadata = gitMetadataService.getMetadata() ?: return null
        return toResponse(metadata)
    }

    private fun toResponse(metadata: GitMetadata): GitMetadataResponse {
        return GitMetadataResponse(
            path = metadata.path,
            head = metadata.head?.let { toHead(it) },
            remotes = metadata.remotes?.let { toRemotes(it) }
        )
    }

    private fun toHead(head: GitHead): Head {
        return Head(
            name = head.name,
            upstream = head.upstream?.let { toRemote(it) }
        )
    }

    private fun toRemote(remote: GitRemote): Remote {
        return Remote(
            name = remote.name,
            url = remote.url
        )
    }

    private fun toRemotes(remotes: List<GitRemote>): List<Remote> {
        return remotes.map { toRemote(it) }
    }

    companion object {
        const val ID = "git-metadata"
    }
}
