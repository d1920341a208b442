package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.Client

fun Client.toNtClient(): NtClient {
	return NtClient(
		editorName = this.editorName,
		editorVersion = this.editorVersion,
		editorPluginVersion = this.editorPluginVersion
	)
}

/**
 * Null fields read as empty strings, and later changes to this entity show in the returned Client.
 */
fun NtClient.toClient(): Client {
	// Values are read lazily from this entity each time the client is queried
	return Client(
		{ this.editorName ?: "" },
		{ this.editorVersion ?: "" },
		{ this.editorPluginVersion ?: "" }
	)
}
