/*
 * Zero-based line and character position inside a referenced file.
 */
package com.github.cyvotia.chat.message.references

data class FileChatReferencePosition(val line: Int, val character: Int)
