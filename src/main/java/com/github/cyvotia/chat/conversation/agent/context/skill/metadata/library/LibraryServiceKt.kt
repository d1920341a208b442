package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider.JvmLibraryProvider
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider.LibraryProvider

/**
 * Creates the default library service implementation for the currently supported languages.
 */
@Suppress("FunctionName")
internal fun LibraryService(
    jvmLibraryProvider: LibraryProvider = JvmLibraryProvider,
): LibraryService = object : LibraryService {
    /**
     * Resolves the relevant library set for the current language, returning supported JVM metadata
     * or an empty result for unsupported languages.
     */
    override fun getProjectLibraries(
        language: Language,
        project: Project,
        currentFile: ProjectFile?,
    ): ProjectLibraries = when (language) {
        // Only these four JVM languages reach the provider. Every other language gets an empty
        // collection without calling it.
        Language.JAVA, Language.KOTLIN, Language.SCALA, Language.GROOVY ->
            jvmLibraryProvider.getLibraries(project, currentFile)
        else -> ProjectLibraries()
    }

    /**
     * Fetches libraries from the provided source, returning an empty result on any failure.
     */
    private fun LibraryProvider.getLibraries(
        project: Project,
        currentFile: ProjectFile? = null,
    ): ProjectLibraries = runCatching {
        // A current file narrows the result to its module's libraries. The project-wide set is
        // used when there is no file or the module lookup returns null. Any exception gives an
        // empty collection.
        currentFile?.run { getModuleLibraries(this) } ?: getProjectLibraries(project)
    }.getOrElse { ProjectLibraries() }
}
