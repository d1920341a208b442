/*
 * Callback contract for single-session delete requests, implemented by that topic's companion
 * publisher.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSession
import com.intellij.openapi.project.Project

interface SessionDeleteRequestListener {
    fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession)
}
