/*
 * Finds an agent by slug, where the first match wins, and returns the AgentService singleton as
 * the default service.
 */
@file:JvmName("RemoteAgentServiceKt")

package com.github.cyvotia.chat.agent

fun RemoteAgentService.getRemoteAgentBySlug(slug: String) =
    remoteAgents.firstOrNull { it.slug == slug }

fun RemoteAgentService(): RemoteAgentService = AgentService
