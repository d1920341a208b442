/*
 * Answers whether the plugin with the given id is enabled.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin

interface PluginService {

    fun isPluginEnabled(pluginId: String): Boolean
}
