/*
 * Returns the first dotted digit run in a version string, such as "21.0.1" from "Java 21.0.1", or
 * null if there is none.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

import kotlin.text.Regex

internal object DefaultVersionParser : SdkVersionParser {

    private val VERSION_REGEX = Regex("""\d+(?:\.\d+)*""")

    override fun parseVersion(versionString: String): String? {
        return runCatching {
            VERSION_REGEX.find(versionString)?.value
        }.getOrNull()
    }
}
