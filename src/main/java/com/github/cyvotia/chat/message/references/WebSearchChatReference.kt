/*
 * Chat reference that carries nothing but a single URL string.
 */
package com.github.cyvotia.chat.message.references

data class WebSearchChatReference(val url: String) : ChatReference
