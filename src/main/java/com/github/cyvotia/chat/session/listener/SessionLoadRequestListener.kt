/*
 * Callback contract for session load requests; the project may be null, but the session may not.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSession
import com.intellij.openapi.project.Project

interface SessionLoadRequestListener {
    fun onSessionLoadRequest(project: Project?, chatSession: ChatSession)
}
