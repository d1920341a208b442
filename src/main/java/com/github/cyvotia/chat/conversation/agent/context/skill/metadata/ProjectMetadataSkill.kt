/*
 * Turns the metadata returned by ProjectMetadataService into a response for the conversation
 * context. resolveSkill fetches the metadata once and, when it is present, toResponse maps the
 * language, build tools and libraries into response types. Build tools and libraries both become
 * plain name-and-version pairs.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

class ProjectMetadataSkill(private val projectMetadataService: ProjectMetadataService = ProjectMetadataService()) :
    ConversationSkill {
    companion object {
        const val ID: String = "project-metadata"
    }

    override val id: String = ID

    /**
     * Returns null when the service yields no metadata, so callers must treat this skill's result
     * as optional.
     */
    override fun resolveSkill(): ProjectMetadataSkillResponse? {
        return projectMetadataService
            .getProjectMetadata()
            ?.let { toResponse(it) }
    }

    private fun toResponse(projectMetadata: ProjectMetadata): ProjectMetadataSkillResponse {
        val language = toLanguageResponse(projectMetadata.language)
        val buildTools = projectMetadata.buildTools.map { toDependencyResponse(it) }
        val libraries = projectMetadata.libraries.map { toDependencyResponse(it) }
        // The response constructor takes libraries before build tools, so keep the argument order
        // in step with it.
        return ProjectMetadataSkillResponse(language, libraries, buildTools)
    }

    private fun toLanguageResponse(language: Language): LanguageResponse =
        LanguageResponse(language.id, language.name, language.version)

    private fun toDependencyResponse(buildTool: BuildTool): DependencyResponse =
        DependencyResponse(buildTool.name, buildTool.version)

    private fun toDependencyResponse(library: Library): DependencyResponse =
        DependencyResponse(library.name, library.version)
}
