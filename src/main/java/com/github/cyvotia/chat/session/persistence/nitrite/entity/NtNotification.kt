/*
 * Maps persisted notifications to a mutable, nullable storage entity and back; the reverse mapping
 * drops incomplete entries.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedNotification

data class NtNotification(
    var severity: String? = null,
    var message: String? = null,
)

internal fun PersistedNotification.toNtNotification(): NtNotification = NtNotification(
    severity = this.severity,
    message = this.message
)

/**
 * Returns null instead of a partial notification when the stored severity or message is missing.
 */
internal fun NtNotification.toPersistedNotification(): PersistedNotification? {
    return PersistedNotification(
    severity = this.severity ?: return null,
    message= this.message ?: return null,
)
}
