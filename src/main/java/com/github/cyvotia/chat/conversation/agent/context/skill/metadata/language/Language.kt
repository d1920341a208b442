/*
 * Maps a language id or a file extension to one of the listed languages. Both lookups trim and
 * lowercase the input and the stored values. They then return the first entry in declaration order
 * that matches, or null when none does.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language

/**
 * A list of programming languages and their file extensions.
 */
enum class Language(val id: String, val langName: String, val fileExtensions: List<String>) {

	JAVA("java", "Java", fileExtensions(".java")),
	KOTLIN("kotlin", "Kotlin", fileExtensions(".kt", ".kts")),
	JAVASCRIPT("javascript", "JavaScript", fileExtensions(".js", ".jsx")),
	TYPESCRIPT("typescript", "TypeScript", fileExtensions(".ts", ".tsx")),
	GO("go", "Go", fileExtensions(".go")),
	PYTHON("python", "Python", fileExtensions(".py")),
	PHP("php", "PHP", fileExtensions(".php", ".php3", ".php4", ".php5", ".phtml")),
	C("c", "C", fileExtensions(".c", ".h")),
	C_PLUS_PLUS("c++", "C++", fileExtensions(".cpp")),
	C_SHARP("c#", "C#", fileExtensions(".cs", ".csx")),
	SQL("sql", "SQL", fileExtensions(".sql")),
	RUST("rust", "Rust", fileExtensions(".rs")),
	RUBY("ruby", "Ruby", fileExtensions(".rb", ".ru")),
	SCALA("scala", "Scala", fileExtensions(".scala", ".sc")),
	GROOVY("groovy", "Groovy", fileExtensions(".groovy"))
	;

	companion object {

		private const val EXTENSION_SEPARATOR = "."

		/**
		 * Example: " Kotlin " normalizes to "kotlin" and matches KOTLIN, and "c++" matches
		 * C_PLUS_PLUS.
		 */
		fun forId(id: String): Language? {
			val normalizedId = id.normalize()
			return entries.firstOrNull { it.id.normalize() == normalizedId }
		}

		fun forFileExtension(extension: String): Language? {
			// The leading dot is optional in the input, so "KT" becomes ".kt" and finds KOTLIN.
			val normalizedExt = extension.normalizeExtension()
			return entries.firstOrNull { language ->
				language.fileExtensions.any { it.normalize() == normalizedExt }
			}
		}

		private fun String.normalizeExtension(): String {
			val normalized = this.normalize()
			return if (normalized.startsWith(EXTENSION_SEPARATOR)) normalized else "$EXTENSION_SEPARATOR$normalized"
		}

	}

}
