/*
 * Single-method interface implemented by the load-request topic's companion, which publishes each
 * call to the topic.
 */
package com.github.cyvotia.agent.edit.session.listener

import com.github.cyvotia.agent.edit.session.EditSession
import com.intellij.openapi.project.Project

fun interface SessionLoadRequestListener {
    fun onSessionLoadRequest(project: Project?, editSession: EditSession)
}
