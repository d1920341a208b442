/*
 * Resolves settings from JVM system properties, falling back to environment variables named after
 * them, and reads the chat debug tools flag through that lookup.
 */
package com.github.cyvotia.configuration

import java.util.Locale

object Configuration {

    const val CHAT_DEBUG_TOOLS = "github.copilot.advanced.debug.conversation.tools"

    fun isChatDebugToolsEnabled(checkEnvironment: Boolean = true): Boolean {
        return get(CHAT_DEBUG_TOOLS, checkEnvironment).equals("true", ignoreCase = true)
    }

    fun get(propertyName: String, checkEnvironment: Boolean = true): String {
        val propertyValue = System.getProperty(propertyName)
        val envValue = if (checkEnvironment) {
            System.getenv(convertPropertyToEnv(propertyName))
        } else null
        // A system property wins over the environment, and a missing value yields "false" instead
        // of null.
        return propertyValue ?: envValue ?: "false"
    }

    fun convertPropertyToEnv(propertyName: String): String {
        val parts = propertyName.split(".")
        // Example: "a.b.c" becomes "A_B_C"; Locale.ROOT keeps upper-casing independent of the
        // default locale.
        return parts.joinToString("_") { it.uppercase(Locale.ROOT) }
    }
}
