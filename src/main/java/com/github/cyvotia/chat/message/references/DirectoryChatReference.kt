/*
 * Value type naming a directory by URI for chat context.
 */
package com.github.cyvotia.chat.message.references

data class DirectoryChatReference(
    val uri: String
) : ChatReference
