/*
 * Callback contract for create requests, implemented by that topic's companion publisher.
 */
package com.github.cyvotia.chat.session.listener

import com.intellij.openapi.project.Project

interface SessionCreateRequestListener {
    fun onSessionCreateRequest(project: Project?)
}
