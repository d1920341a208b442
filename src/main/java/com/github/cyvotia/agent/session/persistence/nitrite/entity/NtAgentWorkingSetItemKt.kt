/*
 * Maps working-set items to and from their Nitrite entity, storing state as serialized text and
 * keying each row by session and hashed file URL.
 */
package com.github.cyvotia.agent.session.persistence.nitrite.entity

import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.deserializeAgentWorkingSetItemState
import com.github.cyvotia.agent.session.persistence.serializeAgentWorkingSetItemState

import java.security.MessageDigest

import kotlinx.datetime.Clock

/**
 * The id joins the session id and the URL's 64-character hex digest with a dash, so one session
 * and URL always map to one id.
 */
fun PersistedAgentWorkingSetItem.toNtAgentWorkingSetItem(sessionId: String) =
    NtAgentWorkingSetItem(
        id = "$sessionId-${fileUrl.hash()}",
        sessionId = sessionId,
        fileUrl = fileUrl,
        originalContent = originalContent,
        state = serializeAgentWorkingSetItemState(state),
        createdAt = Clock.System.now().toEpochMilliseconds(),
    )


/**
 * Null is returned when the URL or state is missing or the state cannot be deserialized.
 */
fun NtAgentWorkingSetItem.toPersistedAgentWorkingSetItem(): PersistedAgentWorkingSetItem? {
    return PersistedAgentWorkingSetItem(
        fileUrl = fileUrl ?: return null,
        state = deserializeAgentWorkingSetItemState(state ?: return null) ?: return null,
        originalContent = originalContent ?: "",
    )
}

// Lowercase hex SHA-256 digest of the string's UTF-8 bytes
private fun String.hash(): String {
    val bytes = MessageDigest
        .getInstance("SHA-256")
        .digest(this.toByteArray())

    return bytes.joinToString("") {
        "%02x".format(it)
    }
}
