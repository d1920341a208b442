/*
 * Nitrite form of an edit-session name, with its source stored as a plain string.
 */
package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

data class NtEditSessionName(
    var value: String,
    var source: String,
)
