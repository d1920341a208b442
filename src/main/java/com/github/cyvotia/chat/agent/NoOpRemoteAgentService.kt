package com.github.cyvotia.chat.agent

/**
 * A RemoteAgentService whose agent list is always empty.
 */
internal object NoOpRemoteAgentService : RemoteAgentService {
    override val remoteAgents: List<RemoteAgent>
        get() = emptyList()
}
