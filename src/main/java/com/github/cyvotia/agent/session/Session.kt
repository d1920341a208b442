/*
 * Describes a session by id, name, source and three timestamps; duplicate returns another Session,
 * and disposal comes from Disposable.Default.
 */
package com.github.cyvotia.agent.session

import com.intellij.openapi.Disposable

import kotlinx.datetime.Instant

interface Session : Disposable.Default {
    val id: String
    val name: CopilotAgentSessionName
    val source: CopilotAgentSessionSource
    val createdAt: Instant
    val activeAt: Instant
    val modifiedAt: Instant

    fun duplicate(): Session
}
