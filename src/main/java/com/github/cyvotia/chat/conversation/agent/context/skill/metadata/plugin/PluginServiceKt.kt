/*
 * Supplies the default PluginService, backed by PluginManagerCore, together with extension helpers
 * that check Plugin entries by name. Every helper funnels into isPluginEnabled(String), so a
 * lookup that fails anywhere reports the plugin as disabled instead of throwing.
 */
@file:JvmName("PluginServiceKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId

fun PluginService(): PluginService = object : PluginService {

    override fun isPluginEnabled(pluginId: String): Boolean {
        return try {
            // An unknown plugin id gives null, which the == true comparison turns into false.
            PluginManagerCore.getPlugin(PluginId.getId(pluginId))?.isEnabled == true
        } catch (_: Throwable) {
            false
        }
    }
}

fun PluginService.isPluginEnabled(plugin: Plugin): Boolean = isPluginEnabled(plugin.getId())

/**
 * Runs block only when the plugin is enabled and returns null otherwise, so a caller cannot tell a
 * disabled plugin from a block that itself returns null.
 */
fun <T> PluginService.ifPluginEnabled(plugin: Plugin, block: () -> T): T? = if (isPluginEnabled(plugin)) block() else null

fun PluginService.isGoPluginEnabled(): Boolean = isPluginEnabled(Plugin.GO)

fun PluginService.isJavaPluginEnabled(): Boolean = isPluginEnabled(Plugin.JAVA)

fun PluginService.isKotlinPluginEnabled(): Boolean = isPluginEnabled(Plugin.KOTLIN)

fun PluginService.isPythonPluginEnabled(): Boolean = isPluginEnabled(Plugin.PYTHON)

fun PluginService.isPythonCommunityPluginEnabled(): Boolean = isPluginEnabled(Plugin.PYTHON_COMMUNITY)

/**
 * True when either Python plugin id is enabled; the community id is checked only when the first is
 * not enabled.
 */
fun PluginService.isAnyPythonPluginEnabled(): Boolean =
    isPythonPluginEnabled() || isPythonCommunityPluginEnabled()

fun PluginService.isTerminalPluginEnabled(): Boolean = isPluginEnabled(Plugin.TERMINAL)

fun PluginService.isGitPluginEnabled(): Boolean = isPluginEnabled(Plugin.GIT)

fun PluginService.isMarkdownPluginEnabled(): Boolean = isPluginEnabled(Plugin.MARKDOWN)

fun PluginService.isYamlPluginEnabled(): Boolean = isPluginEnabled(Plugin.YAML)
