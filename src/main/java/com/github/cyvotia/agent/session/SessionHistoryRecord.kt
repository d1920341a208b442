/*
 * Immutable record of a past session with its id, name and last-modified time.
 */
package com.github.cyvotia.agent.session

import kotlinx.datetime.Instant

data class SessionHistoryRecord(val id: String, val name: String, val modifiedAt: Instant)
