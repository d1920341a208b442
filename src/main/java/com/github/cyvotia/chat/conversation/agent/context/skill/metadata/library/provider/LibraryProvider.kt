/*
 * Defines the two lookups that a library source offers: the libraries of a whole project, and the
 * libraries of the module that owns one file.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

interface LibraryProvider {

    fun getProjectLibraries(project: Project): ProjectLibraries

    fun getModuleLibraries(file: ProjectFile): ProjectLibraries
}
