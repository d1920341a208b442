package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

/**
 * Service responsible for resolving library metadata for the active project context.
 */
interface LibraryService {
    /**
     * Collects the libraries relevant to the current [language], [project], and optional [currentFile].
     */
    fun getProjectLibraries(language: Language, project: Project, currentFile: ProjectFile? = null): ProjectLibraries
}
