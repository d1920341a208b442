/*
 * Callback contract for rename requests, implemented by that topic's companion publisher. The
 * project, session, name and source are all non-null.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionNameSource
import com.intellij.openapi.project.Project

interface SessionRenameRequestListener {
    fun onSessionRenameRequest(
        project: Project,
        chatSession: ChatSession,
        newName: String,
        source: ChatSessionNameSource
    )
}
