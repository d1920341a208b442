/*
 * Treats a chat message as not deleted exactly when deletedAt is null.
 */
@file:JvmName("ChatMessageKt")

package com.github.cyvotia.chat.message

fun ChatMessage.isNotDeleted(): Boolean = this.deletedAt == null
