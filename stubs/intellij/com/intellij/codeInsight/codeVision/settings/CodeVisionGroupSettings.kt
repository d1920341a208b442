// Stand-in for the IntelliJ Platform: the settings model of a code vision group and its provider, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision.settings

import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import java.util.concurrent.ConcurrentHashMap

abstract class CodeVisionGroupSettingModel(val name: String, val id: String) {
    open val description: String? = null

    open var isEnabled: Boolean
        get() = CodeVisionGroupSettingProvider.isGroupEnabled(id)
        set(value) = CodeVisionGroupSettingProvider.setGroupEnabled(id, value)

    open val previewText: String? = null

    open val previewLanguage: Language? = null
}

open class CodeVisionGroupDefaultSettingModel(
    name: String,
    groupId: String,
    override val description: String?,
    override val previewLanguage: Language?,
    isEnabled: Boolean,
    val providers: List<CodeVisionProvider<*>>,
) : CodeVisionGroupSettingModel(name, groupId) {
    init {
        this.isEnabled = isEnabled
    }

    /** A few lines of the preview language's file type, when there is one. */
    override val previewText: String?
        get() = previewLanguage?.associatedFileType?.let { "// ${it.description} preview" }
}

interface CodeVisionGroupSettingProvider {
    val groupId: String

    val groupName: String
        get() = groupId

    val description: String
        get() = ""

    fun createSettingsModel(isEnabled: Boolean, providers: List<CodeVisionProvider<*>>): CodeVisionGroupSettingModel =
        CodeVisionGroupDefaultSettingModel(groupName, groupId, description, null, isEnabled, providers)

    companion object {
        @JvmField
        val EP_NAME: ExtensionPointName<CodeVisionGroupSettingProvider> =
            ExtensionPointName.create("com.intellij.config.codeVisionGroupSettingProvider")

        @JvmStatic
        fun isGroupEnabled(groupId: String): Boolean = groupId !in DisabledCodeVisionGroups.ids

        @JvmStatic
        fun setGroupEnabled(groupId: String, enabled: Boolean) {
            if (enabled) DisabledCodeVisionGroups.ids.remove(groupId) else DisabledCodeVisionGroups.ids.add(groupId)
        }
    }
}

/** The code vision groups switched off in the settings (kept in memory). */
internal object DisabledCodeVisionGroups {
    val ids: MutableSet<String> = ConcurrentHashMap.newKeySet()
}
