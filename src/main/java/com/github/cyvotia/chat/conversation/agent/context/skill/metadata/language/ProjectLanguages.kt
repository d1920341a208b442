/*
 * Keeps per-language file counts for a project in a concurrent map keyed by the normalized
 * language id, so lookups ignore case and surrounding spaces. incrementFileCount creates an entry
 * on first use, and decrementFileCount drops an entry once its count falls to zero.
 * byHighestFileCount reports every language tied for the largest count.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language

import io.ktor.util.collections.ConcurrentMap

/**
 * A collection of languages for a project.
 */
class ProjectLanguages : Iterable<ProjectLanguage> {

	/**
	 * Keys are always normalized ids, and counts are changed in place on the stored
	 * ProjectLanguage objects.
	 */
	private val projectLanguages = ConcurrentMap<String, ProjectLanguage>()

	val size: Int get() = projectLanguages.size

	fun isEmpty(): Boolean = projectLanguages.isEmpty()

	fun isNotEmpty(): Boolean = projectLanguages.isNotEmpty()

	fun contains(languageId: String): Boolean = projectLanguages.containsKey(languageId.normalize())

	fun contains(language: Language): Boolean = contains(language.id)

	fun get(languageId: String): ProjectLanguage? = projectLanguages[languageId.normalize()]

	fun get(language: Language): ProjectLanguage? = get(language.id)

	/**
	 * Replaces any entry with the same id, including its count.
	 */
	fun add(projectLanguage: ProjectLanguage): ProjectLanguages = apply {
		projectLanguages[projectLanguage.language.id.normalize()] = projectLanguage
	}

	/**
	 * Merges by adding counts, and an entry with a count of zero or less still adds one. For
	 * example, merging {java: 0} into {java: 3} gives 4.
	 */
	fun addAll(languages: ProjectLanguages): ProjectLanguages = apply {
		languages.forEach { language ->
			incrementFileCount(language.language, maxOf(1, language.fileCount))
		}
	}

	fun remove(languageId: String): ProjectLanguages = apply {
		projectLanguages.remove(languageId.normalize())
	}

	fun remove(language: Language): ProjectLanguages = remove(language.id)

	fun incrementFileCount(languageId: String, increment: Int = 1): ProjectLanguages = apply {
		val projectLanguage = get(languageId)
		if (projectLanguage != null) {
			projectLanguage.fileCount += increment
		} else {
			// Ids that match no Language are ignored.
			val language = Language.forId(languageId) ?: return this
			add(ProjectLanguage(language, fileCount = increment))
		}
	}

	fun incrementFileCount(language: Language, increment: Int = 1): ProjectLanguages = incrementFileCount(language.id, increment)

	fun decrementFileCount(languageId: String, decrement: Int = 1): ProjectLanguages = apply {
		get(languageId)?.also { language ->
			language.fileCount -= decrement
			// The entry is removed rather than kept at zero or below.
			if (language.fileCount <= 0) {
				remove(languageId)
			}
		}
	}

	fun decrementFileCount(language: Language, decrement: Int = 1): ProjectLanguages = decrementFileCount(language.id, decrement)

	val byHighestFileCount: List<ProjectLanguage>
		get() {
			// Starting at 0 means that entries with a zero count tie and are listed when no count
			// is higher, while negative counts are left out. For example, {java: 5, kotlin: 5, go:
			// 2} yields java and kotlin in map iteration order.
			var highestFileCount = 0
			val highestFileCountLanguages = mutableListOf<ProjectLanguage>()

			projectLanguages.values.forEach { language ->
				val fileCount = language.fileCount
				when {
					fileCount > highestFileCount -> {
						highestFileCount = fileCount
						highestFileCountLanguages.clear()
						highestFileCountLanguages.add(language)
					}
					fileCount == highestFileCount -> highestFileCountLanguages.add(language)
				}
			}
			return highestFileCountLanguages
		}

	fun toList(): List<ProjectLanguage> = projectLanguages.values.toList()

	override fun iterator(): Iterator<ProjectLanguage> = projectLanguages.values.iterator()

	override fun toString(): String {
		val builder = StringBuilder()
			.append("[").appendLine()
		projectLanguages.values.forEach { language ->
			builder.append("  ${language.language}: ${language.fileCount}").appendLine()
		}

		return builder
			.append("]").appendLine()
			.toString()
	}
}
