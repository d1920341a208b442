package com.github.cyvotia.mcp.editor

import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingModel
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingProvider

/**
 * Group setting provider for MCP Configuration Code Vision providers.
 *
 * This groups together code vision providers that show credential status
 * for MCP server configuration tokens like ${input:TOKEN_NAME}.
 *
 * Uses McpCodeVisionGroupSettingModel to load preview text
 * from plugin resources.
 */
class McpConfigurationCodeVisionGroupSettingProvider : CodeVisionGroupSettingProvider {

    override val groupName = "MCP Configuration"

    override val description =
        "Shows credential status for MCP server configuration tokens in mcp.json files"

    /**
     * Must equal McpConfigurationCodeVisionProvider.groupId so that provider is grouped here. It
     * also names the preview resource folder codeVisionProviders/<groupId>/.
     */
    override val groupId = "com.github.cyvotia.mcp.editor.McpConfiguration"

    /**
     * The model loads the preview from codeVisionProviders/<this id>/preview.<extension>. It falls
     * back to the default preview text when that resource is absent.
     */
    override fun createSettingsModel(
        isEnabled: Boolean,
        providers: List<CodeVisionProvider<*>>,
    ): CodeVisionGroupSettingModel = McpCodeVisionGroupSettingModel(
        groupName,
        groupId,
        description,
        resolvePreviewLanguage(groupId),
        isEnabled,
        providers
    )
}
