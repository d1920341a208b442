/*
 * Maps a stored session name to its in-memory form and back, converting the source through the
 * enum mappings while copying the value text unchanged.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.agent.edit.session.EditSessionName

data class PersistedEditSessionName(
    var value: String,
    var source: PersistedEditSessionNameSource
)

fun PersistedEditSessionName.toEditSessionName(): EditSessionName {
    return EditSessionName(value, source.toEditSessionNameSource())
}

fun EditSessionName.toPersistedEditSessionName(): PersistedEditSessionName {
    return PersistedEditSessionName(value, source.toPersistedEditSessionNameSource())
}
