/*
 * Contract for the store of a project's chat sessions: it reports and changes whether a session is
 * unlocked, registers lock and unlock listeners, and lists sessions, optionally up to a limit, or
 * deletes them.
 */
package com.github.cyvotia.chat.session

import com.intellij.openapi.project.Project

interface SessionManager {

    val project: Project

    fun isUnlocked(chatSession: ChatSession): Boolean

    fun unlockSession(chatSession: ChatSession)
    fun lockSession(chatSession: ChatSession)

    fun addUnlockListener(chatUnlockListener: ChatUnlockListener)
    fun addLockListener(chatLockListener: ChatLockListener)

    fun getChatSessions(limit: Int? = null): List<ChatSession>
    fun deleteAllChatSessions()
    fun deleteChatSession(chatSession: ChatSession)
}
