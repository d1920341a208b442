package com.github.cyvotia.chat.agent

/** Provides access to current list of available agents. */
interface RemoteAgentService {
    /**
     * Current snapshot of known agents, which may be empty.
     */
    val remoteAgents: List<RemoteAgent>
}
