/*
 * Extensions giving an agent's chat input text (slug "github" becomes "@github") and its avatar
 * looked up by slug, plus a helper that builds agent lists.
 */
@file:JvmName("RemoteAgentKt")

package com.github.cyvotia.chat.agent

val RemoteAgent.asInput get() = "${RemoteAgent.INPUT_PREFIX}${slug}"

val RemoteAgent.avatar get() = RemoteAgent.avatarService.getAvatar(slug)

fun RemoteAgents(vararg agents: RemoteAgent) = listOf(*agents)
