/*
 * Registers the "MCP Server Actions" code vision group and builds its settings model, whose
 * preview text comes from plugin resources keyed by this group id.
 */
package com.github.cyvotia.mcp.editor

import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingModel
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingProvider

class McpCodeVisionGroupSettingProvider : CodeVisionGroupSettingProvider {

    override val groupId = "com.github.cyvotia.mcp.editor.McpServerActions"

    override val groupName = "MCP Server Actions"

    override val description = "Shows MCP server status, actions (Start/Stop/Restart), and capabilities (tools, prompts, resources) in mcp.json configuration files"

    /**
     * The preview language is resolved from the group id on each call, so it reflects the
     * extensions registered at that time.
     */
    override fun createSettingsModel(
        isEnabled: Boolean,
        providers: List<CodeVisionProvider<*>>
    ): CodeVisionGroupSettingModel = McpCodeVisionGroupSettingModel(
        groupName,
        groupId,
        description,
        resolvePreviewLanguage(groupId),
        isEnabled,
        providers
    )
}
