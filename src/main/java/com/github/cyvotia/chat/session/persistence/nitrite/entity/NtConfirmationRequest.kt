/*
 * Stored confirmation request, where every field is an optional string defaulting to null.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

data class NtConfirmationRequest(
	var agentSlug: String? = null,
	var type: String? = null,
	var title: String? = null,
	var message: String? = null,
	var confirmation: String? = null
)
