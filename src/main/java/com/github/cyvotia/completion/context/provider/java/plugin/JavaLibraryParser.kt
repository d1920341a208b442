/*
 * Turns a library name containing a group:artifact:version triple into an ExternalJavaDependency.
 */
package com.github.cyvotia.completion.context.provider.java.plugin

import com.github.cyvotia.completion.context.provider.java.ExternalJavaDependency

internal object JavaLibraryParser {
    private const val GROUP_ID = "groupId"
    private const val ARTIFACT_ID = "artifactId"
    private const val VERSION = "version"

    /**
     * Greedy matching gives extra colons to the group, so "a:b:c:d" yields group "a:b", artifact
     * "c", version "d".
     */
    private val LIBRARY_REGEX = Regex("((?<$GROUP_ID>\\S+):(?<$ARTIFACT_ID>\\S+):(?<$VERSION>\\S+))")

    /**
     * Returns null when no triple matches; the first match anywhere in the name is used.
     */
    fun parseLibrary(libraryName: String) = LIBRARY_REGEX.find(libraryName)?.let {
        ExternalJavaDependency(
            groupId = (it.groups[GROUP_ID] ?: return null).value,
            artifactId = (it.groups[ARTIFACT_ID] ?: return null).value,
            version = (it.groups[VERSION] ?: return null).value
        )
    }
}
