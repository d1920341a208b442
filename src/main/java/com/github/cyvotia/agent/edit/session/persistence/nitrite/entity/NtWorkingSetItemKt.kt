@file:JvmName("NtWorkingSetItemKt")

package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.deserializeWorkingSetItemState
import com.github.cyvotia.agent.edit.session.persistence.serializeWorkingSetItemState
import java.security.MessageDigest
import kotlinx.datetime.Clock

/**
 * Converts a [PersistedWorkingSetItem] to its [NtWorkingSetItem] representation.
 *
 * @param sessionId The ID of the session this working set item belongs to.
 */
fun PersistedWorkingSetItem.toNtWorkingSetItem(sessionId: String): NtWorkingSetItem {
    // The same session and file always give the same id, for example "s1-" followed by 64 hex
    // digits. createdAt is set to the current time on each conversion.
    val id = "$sessionId-${hashFile(file)}"
    return NtWorkingSetItem(
        id = id,
        sessionId = sessionId,
        file = file,
        state = serializeWorkingSetItemState(state),
        createdAt = Clock.System.now().toEpochMilliseconds()
    )
}

/**
 * Converts this [NtWorkingSetItem] to its [PersistedWorkingSetItem] representation.
 */
fun NtWorkingSetItem.toPersistedWorkingSetItem(): PersistedWorkingSetItem? {
    // An item with no file or state, or whose state fails to deserialize, yields null.
    val file = file ?: return null
    val state = state ?: return null
    return PersistedWorkingSetItem(
        file = file,
        state = deserializeWorkingSetItemState(state) ?: return null
    )
}

/** Hex-encoded SHA-256 digest of the file path. */
private fun hashFile(file: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Kotlin's toByteArray encodes as UTF-8 by default.
    val hash = digest.digest(file.toByteArray())
    // Each byte, negative ones included, becomes two lowercase hex digits, so the 32-byte digest
    // gives 64 characters.
    return hash.joinToString("") { "%02x".format(it) }
}
