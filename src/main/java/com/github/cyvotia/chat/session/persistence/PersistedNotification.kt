/*
 * Pairs a notification's severity text with its message text so both can be persisted.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedNotification(val severity: String, val message: String)
