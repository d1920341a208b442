/*
 * Splits a library name into an artifact and a version around a colon, returning null when the
 * text holds no colon between two runs of non-whitespace characters.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibrary
import kotlin.text.get

object JvmLibraryParser {

    /**
     * Both groups are greedy, so the split falls on the last colon of the matched run:
     * "org.junit:junit:5.9" gives artifact "org.junit:junit" and version "5.9".
     */
    private val LIBRARY_REGEX = "(?<artifact>\\S+):(?<version>\\S+)".toRegex()

    private const val ARTIFACT = "artifact"

    private const val VERSION = "version"

    fun parseLibrary(library: String): ProjectLibrary? {
        val result = LIBRARY_REGEX.find(library) ?: return null
        val artifact = result.groups[ARTIFACT]?.value ?: return null
        val version = result.groups[VERSION]?.value ?: return null
        return ProjectLibrary(artifact, version)
    }
}
