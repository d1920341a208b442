package com.github.cyvotia

import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.CopilotBundle"

/**
 * The plug-in's message bundle (src/main/resources/messages/CopilotBundle.properties).
 * Texts with parameters are MessageFormat patterns ({0}, {1}, ...); Java calls these as static
 * methods.
 */
object CopilotBundle : com.intellij.DynamicBundle(BUNDLE) {
    @JvmStatic
    fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String = getMessage(key)

    @JvmStatic
    fun get(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
        getMessage(key, *params)
}
