/*
 * Tells whether both the Markdown and YAML plugins are enabled. A new PluginService is created on
 * every read, and the code vision provider returns nothing while this is false.
 */
package com.github.cyvotia.customization.lang

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.PluginService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.isMarkdownPluginEnabled
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.isYamlPluginEnabled

val areDependenciesReady: Boolean
  get() = with(PluginService()) {
    isMarkdownPluginEnabled() && isYamlPluginEnabled()
  }
