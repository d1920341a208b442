package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

/**
 * Parses the version of an SDK.
 */
interface SdkVersionParser {
    /**
     * Parses the version of an SDK.
     *
     * @param [versionString] A language SDK version string (e.g., "1.0.0", "11", "11.0.1", "Java 11.0.1", "Maven 3.2.1").
     * @return The version string if it was able to be parsed; null otherwise.
     */
    fun parseVersion(versionString: String): String?
}
