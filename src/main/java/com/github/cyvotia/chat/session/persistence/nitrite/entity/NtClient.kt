/*
 * Stored editor client details, where every field defaults to null.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

data class NtClient(
	var editorName: String? = null,
	var editorVersion: String? = null,
	var editorPluginVersion: String? = null,
)
