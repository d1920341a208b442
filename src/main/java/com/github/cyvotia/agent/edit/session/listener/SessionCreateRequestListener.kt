/*
 * Single-method interface the create-request topic's companion implements to publish requests.
 */
package com.github.cyvotia.agent.edit.session.listener

import com.intellij.openapi.project.Project

fun interface SessionCreateRequestListener {
    fun onEditSessionCreateRequest(project: Project?)
}
