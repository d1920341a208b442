/*
 * Supplies the settings preview text for a code vision group by reading a classpath resource
 * chosen from the group id and the preview language's default file extension. When any step yields
 * nothing, the parent model's preview text is used instead.
 */
package com.github.cyvotia.mcp.editor

import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupDefaultSettingModel
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import java.io.InputStreamReader

/**
 * Custom CodeVisionGroupSettingModel that loads preview text from plugin resources.
 *
 * Falls back to the preview text of CodeVisionGroupDefaultSettingModel
 * when no resource is found.
 *
 * Resource paths are expected to be at:
 * - `codeVisionProviders/{groupId}/preview.{extension}`
 */
class McpCodeVisionGroupSettingModel(
    name: String,
    groupId: String,
    description: String?,
    previewLanguage: Language?,
    isEnabled: Boolean,
    providers: List<CodeVisionProvider<*>>,
) : CodeVisionGroupDefaultSettingModel(name, groupId, description, previewLanguage, isEnabled, providers) {
    private val resourceGroupId = groupId

    /**
     * The getter recomputes on every read, and no resource text is cached.
     */
    override val previewText: String?
        get() = loadPreviewFromPluginResources() ?: super.previewText

    private fun loadPreviewFromPluginResources(): String? {
        // Each missing piece (language, file type, extension, class loader or resource) returns
        // null, so the getter falls back to the parent's text.
        val language = previewLanguage ?: return null
        val associatedFileType: LanguageFileType = language.associatedFileType ?: return null
        val extension = associatedFileType.defaultExtension
        if (extension.isEmpty()) return null

        // For example, group id "g" with extension "json" gives
        // "codeVisionProviders/g/preview.json".
        val resourcePath = "codeVisionProviders/$resourceGroupId/preview.$extension"
        val classLoader = javaClass.classLoader ?: return null

        return classLoader.getResourceAsStream(resourcePath)?.use { stream ->
            InputStreamReader(stream, Charsets.UTF_8).use { reader -> reader.readText() }
        }
    }
}
