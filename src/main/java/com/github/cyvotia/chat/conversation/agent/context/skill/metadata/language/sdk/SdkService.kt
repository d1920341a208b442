package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

/**
 * Service for getting the basic SDK information for a project.
 * This does not discover which build system the project uses, if any.
 */
interface SdkService {

    /**
     * Chooses the language from the SDK type alone; returns null when none applies.
     */
    fun getProjectSdk(project: Project): Sdk?

    fun getProjectSdk(project: Project, projectLanguage: Language): Sdk?

    fun getFileSdk(file: ProjectFile, projectLanguage: Language, ): Sdk?
}
