/*
 * Keeps one CachedAvatar per agent slug in a concurrent map and returns its current avatar, or
 * null for slugs never cached.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import java.util.concurrent.ConcurrentHashMap

internal object AgentAvatarService : RemoteAgentAvatarService {
    val log = GitHubLogger(RemoteAgentAvatarService::class.java)
    private val avatars = ConcurrentHashMap<String, CachedAvatar>()

    override fun cacheAvatar(agent: RemoteAgent) {
        // A later call for the same slug leaves the first entry in place.
        avatars.putIfAbsent(agent.slug, CachedAvatar(agent))
    }

    override fun getAvatar(agentSlug: String): RemoteAgentAvatar? = avatars[agentSlug]?.let {
        it.get()
    }
}
