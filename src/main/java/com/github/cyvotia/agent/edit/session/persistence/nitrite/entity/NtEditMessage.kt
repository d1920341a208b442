/*
 * Storage record for an edit message; every field is nullable text, and the structured parts are
 * held in serialized form.
 */
package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

data class NtEditMessage(
    var user: String? = null,
    var type: String? = null,
    var status: String? = null,
    var content: String? = null,
    var workingSet: String? = null,
    var modelInformation: String? = null,
)
