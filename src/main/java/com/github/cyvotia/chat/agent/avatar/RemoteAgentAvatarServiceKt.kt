/*
 * Factory that returns the single shared AgentAvatarService instance to every caller.
 */
@file:JvmName("RemoteAgentAvatarServiceKt")

package com.github.cyvotia.chat.agent.avatar

fun RemoteAgentAvatarService(): RemoteAgentAvatarService = AgentAvatarService
