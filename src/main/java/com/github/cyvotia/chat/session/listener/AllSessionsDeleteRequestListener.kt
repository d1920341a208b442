/*
 * Callback contract for delete-all requests, implemented by that topic's companion publisher.
 */
package com.github.cyvotia.chat.session.listener

import com.intellij.openapi.project.Project

interface AllSessionsDeleteRequestListener {
    fun onSessionDeleteRequest(project: Project?)
}
