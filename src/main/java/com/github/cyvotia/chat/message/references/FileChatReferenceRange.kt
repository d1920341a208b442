/*
 * Start and end positions of a file reference; only lines are displayed.
 */
package com.github.cyvotia.chat.message.references

data class FileChatReferenceRange(
    val start: FileChatReferencePosition,
    val end: FileChatReferencePosition,
)
