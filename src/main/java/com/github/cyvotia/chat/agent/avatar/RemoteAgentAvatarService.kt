/*
 * Contract for caching agent avatars by slug and looking them up later.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.chat.agent.RemoteAgent

interface RemoteAgentAvatarService {
    fun cacheAvatar(agent: RemoteAgent)
    fun getAvatar(agentSlug: String): RemoteAgentAvatar?
}
