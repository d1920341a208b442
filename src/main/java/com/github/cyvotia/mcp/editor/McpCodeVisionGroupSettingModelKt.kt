/*
 * Picks the preview language for a code vision group. Preview-language extensions registered for
 * the group id are ranked by the IDE's primary languages, and fixed fallback ids are tried in
 * order when none resolves.
 */
@file:JvmName("McpCodeVisionGroupSettingModelKt")

package com.github.cyvotia.mcp.editor

import com.intellij.codeInsight.codeVision.settings.CodeVisionSettingsPreviewLanguage
import com.intellij.lang.IdeLanguageCustomization
import com.intellij.lang.Language

fun resolvePreviewLanguage(groupId: String): Language? {
    val priorityLanguages = IdeLanguageCustomization.getInstance().primaryIdeLanguages
    // Languages absent from the primary list rank last, so a listed language always wins over an
    // unlisted one.
    fun rank(language: Language): Int =
        priorityLanguages.indexOf(language).takeIf { it != -1 } ?: Int.MAX_VALUE

    val registeredLanguage = CodeVisionSettingsPreviewLanguage.EP_NAME.extensionList
        .asSequence()
        .filter { it.modelId == groupId }
        .mapNotNull { Language.findLanguageByID(it.language) }
        .sortedWith(compareBy(::rank))
        .firstOrNull()

    return registeredLanguage
        ?: Language.findLanguageByID("JSON")
        ?: Language.findLanguageByID("JSON5")
        ?: Language.findLanguageByID("JAVA")
}
