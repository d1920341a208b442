/*
 * Project-level service that finds files and directories for a picker and returns FileSearchResult
 * entries carrying a source, an icon, a name and a project-relative path. Text queries go first to
 * a Search Everywhere file contributor scoped to project content, and only go to one scoped to
 * libraries when fewer results than the limit came back. Open-file and recent-file listings read
 * the editor manager and RecentFilesService, while directory search walks project content through
 * ProjectFileIndex. VirtualFile and PSI access happens inside readAction, and callers pass URIs to
 * exclude so that items they already hold are skipped.
 */
package com.github.cyvotia.services

import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.librariesScope
import com.github.cyvotia.platform.utils.newActionEvent
import com.github.cyvotia.platform.utils.projectScope
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.services.FileSource.LIBRARY
import com.github.cyvotia.services.FileSource.PROJECT
import com.intellij.icons.AllIcons
import com.intellij.ide.actions.searcheverywhere.FileSearchEverywhereContributor
import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.search.GlobalSearchScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import javax.swing.Icon

@Service(Service.Level.PROJECT)
class FileSearchService(private val project: Project) : Disposable {

    /**
     * Lazy, so the contributor is built on the first search rather than at service construction;
     * runOnEdtAndWait blocks the calling thread until the EDT has created it.
     */
    private val projectSearchService by lazy { searchService(project.projectScope) }
    private val librariesSearchService by lazy { searchService(project.librariesScope) }
    private val searchResultsFilter = SearchResultsFilter(project)

    companion object {
        fun getInstance(project: Project): FileSearchService = project.service()
    }

    /**
     * Exclusions and validity are applied before sorting and limiting, so the result is the first
     * `limit` eligible open files by case-insensitive name.
     */
    suspend fun getOpenFiles(limit: Int = 15, excludedUris: Set<String>): List<FileSearchResult> {
        val results = mutableListOf<FileSearchResult>()
        readAction {
            FileEditorManager.getInstance(project).openFiles
                .filterNot(FileUtil::isFileSearchExcludedFile)
                .filterNot { excludedUris.contains(it.uri) }
                .filter { it.isValid }
                .sortedBy { it.name.lowercase() }
                .take(limit)
                .map(::toFileSearchResult)
                .forEach(results::add)
        }
        return results
    }

    /**
     * Recent files keep the order RecentFilesService returns and come first; open files that are
     * not already recent only fill the slots left over.
     */
    suspend fun getRecentAndOpenFiles(limit: Int = 15, excludedUris: Set<String>): List<FileSearchResult> {
        val recentFiles = project.service<RecentFilesService>().getRecentFiles(limit)
        val results = mutableListOf<FileSearchResult>()

        readAction {
            recentFiles
                .filter { it.isValid}
                .filterNot(FileUtil::isFileSearchExcludedFile)
                .filterNot { excludedUris.contains(it.uri) }
                .map(::toFileSearchResult)
                .forEach(results::add)

            // Example: with limit 15 and 10 recent files kept, the first 25 open candidates are
            // taken, invalid ones are dropped, the rest are sorted, and 5 are added. Sorting
            // therefore only orders that candidate window, not every open file.
            if (results.size < limit) {
                FileEditorManager.getInstance(project).openFiles
                    .filterNot(FileUtil::isFileSearchExcludedFile)
                    .filterNot { excludedUris.contains(it.uri) }
                    .filterNot { recentFiles.contains(it) }
                    .take(limit - results.size +20)  //reduces the number of files to sort
                    .filter { it.isValid }
                    .sortedBy { it.name.lowercase() }
                    .take(limit - results.size)
                    .map(::toFileSearchResult)
                    .forEach(results::add)
            }
        }

        return results
    }

    /**
     * The library search is asked only for the remaining slots. For example, 9 project hits with a
     * limit of 15 request 6 library hits. ensureActive stops the call with a cancellation
     * exception instead of returning partial results.
     */
    suspend fun search(query: String, resultsLimit: Int = 15, excludedUris: Set<String>): List<FileSearchResult> {
        val searchResults = mutableListOf<FileSearchResult>()
        val projectResults = search(projectSearchService, PROJECT, query, resultsLimit, excludedUris)

        currentCoroutineContext().ensureActive()

        searchResults += projectResults

        if (searchResults.size >= resultsLimit) {
            return searchResults
        }

        val libraryResults = search(librariesSearchService, LIBRARY, query, resultsLimit - searchResults.size, excludedUris)

        currentCoroutineContext().ensureActive()

        searchResults += libraryResults
        return searchResults
    }

    /**
     * Every content directory is collected before filtering. A match on the full path means that a
     * query naming a parent folder also matches all of its descendants. A blank query returns the
     * first directories in iteration order.
     */
    suspend fun searchDirectories(query: String, resultsLimit: Int = 15, excludedUris: Set<String> = emptySet()): List<FileSearchResult> {
        val results = mutableListOf<FileSearchResult>()
        val fileIndex = project.getService(ProjectFileIndex::class.java)

        readAction {
            val allDirectories = mutableListOf<VirtualFile>()
            fileIndex.iterateContent { file ->
                if (file.isDirectory) {
                    if (!excludedUris.contains(file.uri)) {
                        allDirectories.add(file)
                    }
                }
                // Returning true keeps iterateContent walking the whole project content.
                true
            }

            val filtered = if (query.isBlank()) {
                allDirectories
            } else {
                allDirectories.filter {
                    it.name.contains(query, ignoreCase = true) || 
                    it.path.contains(query, ignoreCase = true)
                }
            }

            filtered.take(resultsLimit)
                .map { dir ->
                    FileSearchResult(PROJECT, dir, AllIcons.Nodes.Folder, dir.name, getPresentablePath(dir))
                }
                .forEach(results::add)
        }

        return results
    }

    override fun dispose() {}

    /**
     * A null contributor yields no results.
     */
    private suspend fun search(contributor: FileSearchEverywhereContributor?, source: FileSource, query: String, resultsLimit: Int, excludedUris: Set<String>): List<FileSearchResult> {
        if (contributor == null) {
            return emptyList()
        }

        val results = mutableListOf<FileSearchResult>()
        val indicator = EmptyProgressIndicator()
        // The request is widened by the number of exclusions, so dropping excluded items can still
        // leave enough hits. For example, a limit of 15 with 3 exclusions asks for 18. When fewer
        // of those items are excluded, more than resultsLimit results are returned.
        val searchResult = contributor.search(query, indicator, resultsLimit + excludedUris.size)

        searchResult.items.forEach { item ->
            currentCoroutineContext().ensureActive()
            readAction {
                (item as? PsiFileSystemItem)?.let {
                    val file = it.virtualFile
                    if (!excludedUris.contains(file.uri) && searchResultsFilter.isNotExcluded(it)) {
                        results.add(toFileSearchResult(it, source))
                    }
                }
            }
        }

        return results
    }

    private fun searchService(scope: GlobalSearchScope): FileSearchEverywhereContributor? =
        runOnEdtAndWait {
            FileSearchEverywhereContributor(project.newActionEvent()).also { service ->
                service.setScope(ScopeDescriptor(scope))
                // Registering the contributor under this service disposes it together with the
                // service.
                Disposer.register(this, service)
            }
        }

    private fun toFileSearchResult(item: PsiFileSystemItem, source: FileSource): FileSearchResult {
        val file = item.virtualFile
        val icon: Icon = file.fileType.icon ?: AllIcons.FileTypes.Text
        return FileSearchResult(source, file, icon, file.name, getPresentablePath(file))
    }

    private fun toFileSearchResult(file: VirtualFile): FileSearchResult {
        // A file under a source root counts as PROJECT, and any other file counts as LIBRARY.
        val source = if (ProjectFileIndex.getInstance(project).isInSourceContent(file)) PROJECT else LIBRARY
        // The text icon is used when the file is invalid or its type has no icon.
        val icon: Icon = if (file.isValid) file.fileType.icon ?: AllIcons.FileTypes.Text else AllIcons.FileTypes.Text
        return FileSearchResult(source, file, icon, file.name, getPresentablePath(file)).also {
            if (FileUtil.isFileSearchExcludedFile(file)) {

            }
        }
    }

    /**
     * With basePath /work/app, /work/app/a.txt gives "a.txt" and /work/app/src/A.kt gives
     * "/src/A.kt", keeping the leading slash. A file outside the project, or any file when
     * basePath is null, keeps its full path.
     */
    private fun getPresentablePath(file: VirtualFile): String {
        val basePath = project.basePath
        return if (basePath == null) {
            file.path
        } else {
            val parentPath = file.parent
            if (parentPath != null && basePath == parentPath.path) {
                file.name
            } else if (file.path.startsWith("$basePath/")) {
                file.path.removePrefix(basePath)
            } else {
                file.path
            }
        }
    }
}
