/*
 * Mutable pair of nullable strings, value and source; all-null defaults give Kotlin a no-argument
 * constructor.
 */
package com.github.cyvotia.agent.session.persistence.nitrite.entity

data class NtAgentSessionName(
    var value: String? = null,
    var source: String? = null,
)
