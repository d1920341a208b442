package com.github.cyvotia.settings

import java.util.Locale

object CopilotChatLocale {

    private val supportedNaturalLanguages: List<String> = listOf("en", "fr", "it", "de", "es", "ru", "zh", "ja", "ko", "cs", "pt", "tr", "pl")
    /**
     * One entry per language code, keeping whichever locale comes first; names follow the JVM
     * default locale at class load.
     */
    private val locales: List<Locale> = Locale.getAvailableLocales()
        .distinctBy { it.language }
        .filter { it.language.isNotEmpty() && supportedNaturalLanguages.contains(it.language) }
        .sortedBy { it.displayLanguage }
    private val localesByLanguage: Map<String, Locale> = locales.associateBy { it.displayLanguage }

    /**
     * Get Locale by display language.
     * @param displayLanguage The display language.
     * @return The ui language, default is US.
     */
    fun getLocaleByDisplayLanguage(displayLanguage: String): Locale {
        // Keys are the names from getLocaleNames(); any other name falls back to Locale.US.
        return localesByLanguage[displayLanguage] ?: Locale.US
    }

    /**
     * Get locale names.
     *
     * @return The locale names.
     */
    fun getLocaleNames(): List<String> = locales.map { it.displayLanguage }
}
