package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language

import java.util.Locale

/**
 * Represents a programming language used in a project.
 *
 * @param language The programming language used in the project.
 * @property version The version of the language, if known.
 * @property fileCount The number of files in the project that are written in this language.
 */
data class ProjectLanguage(
	val language: Language,
	val version: String? = null,
	var fileCount: Int = 0,
)

/**
 * fileCount is mutable because ProjectLanguages updates entries in place; it also takes part in
 * equals and hashCode.
 */
internal fun fileExtensions(vararg fileExtensions: String): List<String> = fileExtensions.toList()

/**
 * Locale.ROOT keeps lowercasing independent of the default locale, e.g. Turkish dotless i.
 */
internal fun String.normalize(): String = trim().lowercase(Locale.ROOT)
