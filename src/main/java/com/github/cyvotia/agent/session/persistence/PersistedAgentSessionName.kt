/*
 * Pairs a session name's text with its source; both can be reassigned.
 */
package com.github.cyvotia.agent.session.persistence

data class PersistedAgentSessionName(
    var value: String,
    var source: PersistedAgentSessionNameSource,
)
