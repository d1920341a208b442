package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.LanguageService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.LibraryService
import com.github.cyvotia.platform.utils.ProjectService

/**
 * Creates a new [ProjectMetadataService] instance.
 *
 * @param projectService Service for accessing project information.
 * @param languageService Service for analyzing project language.
 * @param libraryService Service for analyzing project libraries.
 * @param asyncExecutor Function for executing asynchronous metadata updates.
 * @return A new ProjectMetadataService instance.
 */
fun ProjectMetadataService(
    projectService: ProjectService<Project> = com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectService(),
    languageService: LanguageService = LanguageService(),
    libraryService: LibraryService = LibraryService(),
    asyncExecutor: (() -> Unit) -> AsyncExecutor = TimeIntervalAsyncExecutor(10000L),
): ProjectMetadataService = MetadataService(projectService, languageService, libraryService, asyncExecutor)
