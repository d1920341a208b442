/*
 * Encodes the welcome-message choice as a string and reads it back: "none", "default", or
 * "custom:" followed by the serialized content graph. Deserializing matches the keywords ignoring
 * case, and anything unrecognised becomes Default.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.message.serialize.MessageContentSerializer
import com.github.cyvotia.agent.util.Graph

sealed interface WelcomeMessageSetting {
    data object None : WelcomeMessageSetting

    data object Default : WelcomeMessageSetting

    data class Custom(val contents: Graph<MessageContent>) : WelcomeMessageSetting

    companion object {
        /**
         * For Custom settings, transient contents are skipped when serializing, so they are not
         * present after a later deserialize.
         */
        fun serialize(setting: WelcomeMessageSetting): String {
            return when (setting) {
                None -> "none"
                Default -> "default"
                is Custom -> {
                    "custom:" + setting.contents.serialize(
                        shouldSerialize = { !it.isTransient() },
                        valueSerializer = { MessageContentSerializer.serialize(it) })
                }
            }
        }

        fun deserialize(str: String?): WelcomeMessageSetting {
            return when {
                // A missing value (null) gives Default, the same result as unrecognised text in
                // the else branch.
                str == null -> Default
                str.equals("none", ignoreCase = true) -> None
                str.equals("default", ignoreCase = true) -> Default
                str.startsWith("custom:", ignoreCase = true) -> {
                    val contentStr = str.removePrefix("custom:")
                    val content =
                        Graph.deserialize<MessageContent>(contentStr) { MessageContentSerializer.deserialize(it) }
                    Custom(content)
                }
                else -> Default
            }
        }
    }
}
