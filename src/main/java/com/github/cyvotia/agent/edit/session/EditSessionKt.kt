/*
 * Adds a shortcut to the text of the session's last history message.
 */
@file:JvmName("EditSessionKt")

package com.github.cyvotia.agent.edit.session

val EditSession.lastMessage: String
    get() = this.history.lastMessage().first
