/*
 * Keeps an allowed flag for each language from a language source, by default the IntelliJ
 * registered languages, and lets callers switch flags and export them as a map. The input map
 * gives a default under the wildcard key plus explicit overrides. asMap writes the same compact
 * shape, and equality and hashing compare that map.
 */
package com.github.cyvotia.settings.language

import java.util.Locale

class LanguageAllowList @JvmOverloads constructor(
    val isReadOnly: Boolean = false,
    allowList: Map<String, Boolean> = mutableMapOf(),
    getLanguages: (isAllowedDefault: Boolean) -> List<Language> = ::getRegisteredLanguages
) {
    // The wildcard entry sets the default for languages without an explicit entry
    private val isAllowedDefault = allowList[ALL_LANGUAGES_WILDCARD] ?: true
    /**
     * Built once at construction: languages with blank names are dropped, the rest are sorted by
     * name ignoring case, and an explicit entry overrides the default. Map ids that match no
     * language are ignored.
     */
    val languages = getLanguages(isAllowedDefault)
        .filter { it.name.isNotBlank() }
        .sortedBy { it.name.lowercase(Locale.getDefault()) }
        .onEach { allowList[it.id]?.also { allowed -> it.isAllowed = allowed } }

    val disabledLanguageIds get() = languages.filter { !it.isAllowed }.map { it.id }

    /**
     * Rebuilds the disabled list on each call, so an id that matches no language counts as
     * enabled.
     */
    fun isEnabled(languageId: String) = languageId !in disabledLanguageIds

    fun enableLanguage(languageId: String) = apply { updateLanguage(languageId, isAllowed = true) }

    fun disableLanguage(languageId: String) = apply { updateLanguage(languageId, isAllowed = false) }

    fun updateLanguage(id: String, isAllowed: Boolean) = apply {
        // An unknown id changes nothing.
        languages.forEach { if (it.id == id) it.isAllowed = isAllowed }
    }

    fun updateLanguages(allowList: LanguageAllowList) = apply {
        allowList.languages.forEach { updateLanguage(it.id, it.isAllowed) }
    }

    // Only languages that differ from the default are stored next to the wildcard entry
    fun asMap(): MutableMap<String, Boolean> {
        val map = mutableMapOf<String, Boolean>(ALL_LANGUAGES_WILDCARD to isAllowedDefault)
        languages.forEach { language -> if (language.isAllowed != isAllowedDefault) map[language.id] = language.isAllowed }
        return map
    }

    override fun hashCode() = asMap().hashCode()
    /**
     * Equality depends only on the default and the entries that differ from it. For example,
     * default false with only id X allowed gives {*=false, X=true}, whatever languages each list
     * holds.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LanguageAllowList) return false
        val thisAsMap = this.asMap()
        val otherAsMap = other.asMap()
        if (thisAsMap.size != otherAsMap.size) return false
        return otherAsMap.all { entry -> thisAsMap[entry.key]?.let { it == entry.value } ?: false }
    }

    companion object {
        const val ALL_LANGUAGES_WILDCARD = "*"

        private fun getRegisteredLanguages(isAllowedDefault: Boolean = true): List<Language> {
            val registeredLanguages = com.intellij.lang.Language.getRegisteredLanguages().toMutableList()
            return registeredLanguages.map { registeredLanguage ->
                val id = registeredLanguage.id
                Language(id, getName(registeredLanguage), isAllowedDefault)
            }
        }

        private fun getName(language: com.intellij.lang.Language) =
            try {
                // Falls back to the id when the display name is blank or reading it throws.
                language.displayName.ifBlank { language.id }
            } catch (e: Exception) {
                language.id
            }
    }
}
