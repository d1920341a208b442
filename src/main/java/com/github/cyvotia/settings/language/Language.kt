/*
 * Pairs a language id and display name with a mutable allowed flag.
 */
package com.github.cyvotia.settings.language

data class Language(
    val id: String,
    val name: String,
    var isAllowed: Boolean = true,
)
