/*
 * File URI reference; a null range means no range given.
 */
package com.github.cyvotia.chat.message.references

data class FileChatReference(
    val uri: String,
    val range: FileChatReferenceRange? = null,
) : ChatReference
