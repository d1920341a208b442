package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.AggregateMetadata
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.getImpliedLanguages
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.SdkService

/**
 * Gets the primary programming language for a project.
 */
interface LanguageService {

	fun getProjectLanguage(project: Project, currentFile: ProjectFile? = null, aggregateMetadata: AggregateMetadata): ProjectLanguage?

}

/**
 * Default implementation that determines the primary language from file counts,
 * the current file and build tool metadata, falling back to the project SDK.
 */
fun LanguageService(sdkService: SdkService = SdkService()): LanguageService = object : LanguageService {

	override fun getProjectLanguage(project: Project, currentFile: ProjectFile?, aggregateMetadata: AggregateMetadata): ProjectLanguage? {
		// No language means no result; a found language may still have a null version.
		val primaryLanguage = determinePrimaryLanguage(aggregateMetadata, project, currentFile) ?: return null
		val primaryLanguageVersion = determinePrimaryLanguageVersion(aggregateMetadata, project, currentFile, primaryLanguage)
		return ProjectLanguage(primaryLanguage, primaryLanguageVersion)
	}

	private fun determinePrimaryLanguage(
		aggregateMetadata: AggregateMetadata,
		project: Project,
		currentFile: ProjectFile?,
	): Language? {

		// All languages tied for the highest file count, e.g. {kotlin:3, java:3, go:1} gives
		// kotlin and java.
		val primaryLanguages = aggregateMetadata.languages.byHighestFileCount

		// If only one primary language is found, use it as the primary language.
		if (primaryLanguages.size == 1) {
			return primaryLanguages.first().language
		}

		// If the current file's language is in the primary languages list, use it as the primary language.
		currentFile?.language?.let { currentLanguage ->
			if (primaryLanguages.isEmpty() || primaryLanguages.any { it.language == currentLanguage }) {
				return currentLanguage
			}
		}

		// get the implied languages from the build tools - we'll use it to confirm the primary language.
		val buildToolImpliedLanguages = aggregateMetadata.buildTools.getImpliedLanguages()

		// With no counted files, the first build tool implied language is used.
		if (primaryLanguages.isEmpty() && buildToolImpliedLanguages.isNotEmpty()) {
			return buildToolImpliedLanguages.first()
		}

		// if there's multiple primary languages, and the build tool implied languages are not empty, find the first one
		// in the primary languages list that matches the build tool implied languages.
		if (primaryLanguages.isNotEmpty()) {
			if (buildToolImpliedLanguages.isNotEmpty()) {
				// Ties are broken by the first tied language the build tools also imply, in tie
				// order, else the first tied.
				primaryLanguages.forEach { primaryLanguage ->
					if (primaryLanguage.language in buildToolImpliedLanguages) {
						return primaryLanguage.language
					}
				}
			}
			return primaryLanguages.first().language
		}

		// The project SDK is consulted only when no files were counted and the build tools imply
		// nothing.
		return sdkService.getProjectSdk(project)?.language
	}

	private fun determinePrimaryLanguageVersion(
		aggregateMetadata: AggregateMetadata,
		project: Project,
		currentFile: ProjectFile?,
		primaryLanguage: Language,
	): String? {
		// Version precedence: current file SDK, then the first build file (project type only),
		// then the project SDK.
		currentFile?.let { sdkService.getFileSdk(it, primaryLanguage) }?.let { return it.version }

		if (aggregateMetadata.type.isProject && aggregateMetadata.buildTools.isNotEmpty()) {
			sdkService.getFileSdk(aggregateMetadata.buildTools.first().buildFile, primaryLanguage)?.let { return it.version }
		}

		return sdkService.getProjectSdk(project, primaryLanguage)?.version
	}

}
