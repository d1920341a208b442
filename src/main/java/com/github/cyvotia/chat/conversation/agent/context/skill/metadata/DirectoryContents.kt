/*
 * Collects what one directory holds directly: file counts per language and the build tools found
 * there. Each adder returns the same instance, so calls can be chained while filling it.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTools
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.ProjectLanguages

internal data class DirectoryContents(
    val languages: ProjectLanguages = ProjectLanguages(),
    val buildTools: MutableSet<ProjectBuildTool> = ProjectBuildTools(),
) {
    fun addLanguage(language: Language): DirectoryContents {
        languages.incrementFileCount(language)
        return this
    }

    fun addBuildTool(buildTool: ProjectBuildTool): DirectoryContents {
        // buildTools is a set, so adding an equal build tool again leaves a single entry.
        buildTools.add(buildTool)
        return this
    }
}
