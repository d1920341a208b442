/*
 * Chat reference keyed by a URI, with optional name, server and description.
 */
package com.github.cyvotia.chat.message.references

data class McpToolChatReference(
    val uri: String,
    val name: String? = null,
    val server: String? = null,
    val description: String? = null,
) : ChatReference
