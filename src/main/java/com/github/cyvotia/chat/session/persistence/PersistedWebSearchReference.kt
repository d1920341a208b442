/*
 * A persisted reference that points to a web search result URL.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedWebSearchReference(val url: String) : PersistedReference
