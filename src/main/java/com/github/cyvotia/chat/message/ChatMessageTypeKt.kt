/*
 * Adds an isResponse check, true only for RESPONSE.
 */
@file:JvmName("ChatMessageTypeKt")

package com.github.cyvotia.chat.message

val ChatMessageType.isResponse
    get() = this == ChatMessageType.RESPONSE
