/*
 * Exposes the last message of the controller's session as a property.
 */
@file:JvmName("SessionControllerKt")

package com.github.cyvotia.chat.session

val SessionController.lastMessage: String
    get() = session.getLastMessage()
