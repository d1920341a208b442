@file:JvmName("TerminalUtilsKt")

package com.github.cyvotia.util

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.PluginService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.isTerminalPluginEnabled

/**
 * Created on the first availability check and shared by every later check.
 */
private val pluginService by lazy { PluginService() }

/**
 * Check if Terminal/ShellTerminalWidget is available (which is part of terminal plugin). Simple check if Terminal
 * plugin is enabled and available
 */
fun isTerminalPluginAvailable(): Boolean {
    return pluginService.isTerminalPluginEnabled()
}
