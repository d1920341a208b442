/*
 * Answers project metadata requests by combining cached per-project directory metadata with the
 * language and library services. Construction loads every open project, hooks project open and
 * close, and starts a background task that hands each project's status a reload step. File create,
 * delete, move or copy events set that status's hasChanges flag. Two concurrent maps share this
 * state between callbacks, the task and callers.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.LanguageService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.ProjectLanguage
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.LibraryService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibrary
import com.github.cyvotia.platform.utils.ProjectService
import java.util.concurrent.ConcurrentHashMap

/**
 * Internal implementation of [ProjectMetadataService].
 *
 * @constructor Creates a new instance of [MetadataService].
 * @property projectService The service for accessing project information.
 * @property languageService The service for processing project languages.
 * @property libraryService The service for processing project libraries.
 * @property asyncExecutor A function to create an asynchronous executor for metadata updates.
 */
internal class MetadataService(
    private val projectService: ProjectService<Project>,
    private val languageService: LanguageService,
    private val libraryService: LibraryService,
    private val asyncExecutor: (() -> Unit) -> AsyncExecutor,
) : ProjectMetadataService {

    /**
     * An entry exists once a project's file listener is registered; closing the project removes
     * it, after which that listener's events change nothing.
     */
    private val projectsStatus = ConcurrentHashMap<Project, ProjectStatus>()
    /**
     * Holds the last non-null directory metadata per project; a reload that yields null leaves the
     * previous entry in place.
     */
    private val projectsDirectoryMetadata = ConcurrentHashMap<Project, DirectoryMetadata>()

    init {
        initProjectsMetadata()
    }

    override fun getProjectMetadata(): ProjectMetadata? = getMetadata(projectService.getCurrentProject())

    private fun initProjectsMetadata() {
        projectService.getAllProjects().forEach(::initDirectoryMetadata)
        projectService.onProjectOpened(::initDirectoryMetadata)
        projectService.onProjectClosed(::removeDirectoryMetadata)
        // The background task walks every project that has a status entry; the injected executor
        // factory controls when it runs.
        asyncExecutor {
            updateDirectoryMetadata()
        }.start()
    }

    private fun updateDirectoryMetadata() {
        projectsStatus.forEach { (project, status) ->
            status.update {
                updateDirectoryMetadata(project)
            }
        }
    }

    /**
     * Registers the status and listener even when no metadata loads, so later lookups take the
     * reload branch instead of adding a second listener.
     */
    private fun initDirectoryMetadata(project: Project) = updateDirectoryMetadata(project).also { initStatusListener(project) }

    /**
     * Returns null without touching the cache when the project exposes no directory metadata.
     */
    private fun updateDirectoryMetadata(project: Project) = project.directoryMetadata?.also { projectsDirectoryMetadata[project] = it }

    private fun removeDirectoryMetadata(project: Project) {
        projectsStatus.remove(project)
        projectsDirectoryMetadata.remove(project)
    }

    private fun initStatusListener(project: Project) {
        projectsStatus[project] = ProjectStatus(false)
        project.addFileListener(
            object : FileListener {
                override fun onCreateOrDelete() {
                    projectsStatus[project]?.let {
                        it.hasChanges = true
                    }
                }
            },
        )
    }

    /**
     * Falls back in this order: cached entry, then a reload for a known project, then a full init;
     * the result is null if the metadata or the language is missing.
     */
    private fun getMetadata(project: Project, file: ProjectFile? = project.currentFile) =
        (projectsDirectoryMetadata[project] ?: if (projectsStatus.containsKey(project)) updateDirectoryMetadata(project) else initDirectoryMetadata(project))?.let {
            // With a file, aggregates the closest project root containing it; with no file, or no
            // root found, aggregates the whole directory.
            val aggregateMetadata = file?.let(it::getClosestProjectRootDirectoryToFile)?.run(DirectoryMetadata::aggregateProject) ?: it.aggregateDirectory()
            val language = languageService.getProjectLanguage(project, file, aggregateMetadata)
            language?.let {
                ProjectMetadata(
                    toProjectMetadataLanguage(it),
                    toProjectMetadataBuildTools(aggregateMetadata.buildTools),
                    toProjectMetadataLibraries(libraryService.getProjectLibraries(it.language, project, file)),
                )
            }
        }

    private fun toProjectMetadataLanguage(language: ProjectLanguage) = Language(language.language.id, language.language.langName, language.version)

    /**
     * Converting to a set first drops duplicates, so two entries that share one build tool produce
     * a single BuildTool.
     */
    private fun toProjectMetadataBuildTools(buildTools: Set<ProjectBuildTool>) = buildTools.map(ProjectBuildTool::buildTool).toSet().map(::toProjectMetadataBuildTool)

    /**
     * The version is always null here.
     */
    private fun toProjectMetadataBuildTool(buildTool: com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.BuildTool) = BuildTool(buildTool.displayName, null)

    private fun toProjectMetadataLibraries(libraries: ProjectLibraries) = libraries.map(::toProjectMetadataLibrary)

    private fun toProjectMetadataLibrary(library: ProjectLibrary) = Library(library.name, library.version)
}
