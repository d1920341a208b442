/*
 * Classifies each file in a directory by name and merges the result into a DirectoryMetadata node.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.BuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool

internal val ProjectFile.contents: DirectoryContents
    get() {
        val contents = DirectoryContents()

        files.forEach { file ->
            when {
                // A file recognised as a build file is recorded only as a build tool and is not
                // counted toward any language. Files matching neither case are skipped.
                file.toProjectBuildTool()?.let(contents::addBuildTool) != null -> return@forEach

                file.language
                    ?.let(contents::addLanguage) != null -> return@forEach
            }
        }

        return contents
    }

private fun ProjectFile.toProjectBuildTool(): ProjectBuildTool? {
    return BuildTool.forBuildFile(filename = name)
        ?.let { buildTool ->
            ProjectBuildTool(buildTool = buildTool, buildFile = this)
        }
}

internal fun DirectoryMetadata.addContents(contents: DirectoryContents): DirectoryMetadata {
    // Merges into the node's existing collections instead of replacing them.
    languages.addAll(contents.languages)
    buildTools.addAll(contents.buildTools)

    return this
}
