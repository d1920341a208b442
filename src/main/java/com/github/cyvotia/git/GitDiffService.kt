package com.github.cyvotia.git

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diff.impl.patch.IdeaTextPatchBuilder
import com.intellij.openapi.diff.impl.patch.UnifiedDiffWriter
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.StringWriter

/**
 * JetBrains API-based service for generating git diffs.
 */
@Service(Service.Level.PROJECT)
class GitDiffService(private val project: com.intellij.openapi.project.Project) {
    private val log: Logger = GitHubLogger(GitDiffService::class.java)

    companion object {
        /**
         * Get the project-level instance of GitDiffService
         */
        fun getInstance(project: com.intellij.openapi.project.Project): GitDiffService {
            // One instance per project.
            return project.service()
        }
    }

    /**
     * Generate changes-containing diff based on captured commit data.
     * Returns either the generated diffs or an indication of the failure cause.
     *
     * @param capturedData The captured commit data containing changes to diff
     * @return DiffResult indicating success or the reason for failure
     */
    fun getChanges(capturedData: CapturedCommitData): DiffResult {
        val changes = getAvailableChanges(capturedData)
        if (changes.isEmpty()) {
            log.info("No changes available to generate diff")
            return DiffResult.NoChanges
        }
        return try {
            val diffs = computeDiff(changes)
            val processedDiffs = processDiff(diffs)
            // AllChangesOmitted only when diffs existed and trimming removed all of them; if every
            // per-change diff failed or was empty, the result is Success with an empty list.
            if (processedDiffs.isEmpty() && diffs.isNotEmpty()) {
                log.info("All changes were omitted due to size limits")
                DiffResult.AllChangesOmitted
            } else {
                DiffResult.Success(processedDiffs)
            }
        } catch (e: Exception) {
            log.warn("Failed to generate diff: ${e.message}")
            // Rethrown after logging; callers must handle it.
            throw e
        }
    }

    /**
     * Convert unversioned file paths to Change objects.
     * Only includes files that exist (have virtual file representation).
     *
     * @param filePaths collection of unversioned file paths
     * @return list of Change objects representing new files
     */
    private fun convertUnversionedFilesToChanges(filePaths: Collection<FilePath>): List<Change> {
        // Paths with no file in the local file system are dropped.
        return filePaths
            .mapNotNull { filePath ->
                LocalFileSystem.getInstance().findFileByPath(filePath.path)?.let {
                    // A null before-revision marks the file as newly added.
                    Change(null, CurrentContentRevision(filePath))
                }
            }
    }

    /**
     * Get available changes based on captured commit data.
     * If no specific changes are captured, returns all changes in the project.
     *
     * @param capturedData The captured commit data
     * @return List of changes to process
     */
    private fun getAvailableChanges(capturedData: CapturedCommitData): List<Change> {
        return if (capturedData.includedChanges.isEmpty() && capturedData.includedUnversionedFiles.isEmpty()) {
            val changeListManager = com.intellij.openapi.vcs.changes.ChangeListManager.getInstance(project)
            val trackedChanges = changeListManager.allChanges.toList()
            val unversionedChanges = convertUnversionedFilesToChanges(changeListManager.unversionedFilesPaths)
            trackedChanges + unversionedChanges
        } else {
            capturedData.includedChanges + convertUnversionedFilesToChanges(capturedData.includedUnversionedFiles)
        }
    }

    /**
     * Compute unified diff for the given changes.
     * Uses IdeaTextPatchBuilder and UnifiedDiffWriter.
     *
     * @param changes List of changes to generate diff for
     * @return List of unified diff strings, one per file
     */
    private fun computeDiff(changes: List<Change>): List<String> {
        // One patch per change, relative to the file's parent directory; changes whose virtual
        // file or its parent is null are skipped.
        return changes.mapNotNull { change ->
            try {
                // Build patch using IdeaTextPatchBuilder
                val patches =
                    IdeaTextPatchBuilder.buildPatch(
                        project,
                        listOf(change),
                        change.virtualFile?.parent?.toNioPath() ?: return@mapNotNull null,
                        false,
                        true,
                    )

                // Write unified diff
                val writer = StringWriter()
                UnifiedDiffWriter.write(
                    project,
                    patches,
                    writer,
                    "\n",
                    null,
                )

                // An empty patch text is treated as no diff for this change.
                writer.toString().takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                // A failure drops only this change; the others are still diffed.
                log.warn("Failed to generate diff for change: ${e.message}")
                null
            }
        }
    }

    /**
     * Process diffs to stay within token limits.
     *
     * Essentially the process is:
     * 1. Estimate the character limit for the diff prompt.
     * 2. If the diffs exceed it, remove the largest diffs until the rest fits within the limit.
     * 3. Return the processed diffs.
     *
     * @param diffs List of unified diff strings
     * @return Processed list of diffs within token limits
     */
    private fun processDiff(diffs: List<String>): List<String> {
        // For safety, we use 64K tokens and convert tokens to approximate character count:
        // 1 token ≈ 4/3 characters
        val modelMaxPromptTokens = 64000
        // 64000 * 4 / 3 = 85333 in integer math; after the 20% reserve, maxChars is 85333 - 17066
        // = 68267.
        val charLimit = modelMaxPromptTokens * 4 / 3

        // Create a copy since we'll be modifying the list
        val processedDiffs = diffs.toMutableList()

        // Reserve 20% of the limit as a buffer
        val maxChars = charLimit - (charLimit * 0.2).toInt()
        var totalChars = processedDiffs.joinToString("").length

        // If over limit, remove the largest diffs one by one
        if (totalChars > maxChars) {
            // Sort by length ascending so the largest diffs are at the end
            processedDiffs.sortBy { it.length }

            // Largest diffs go first; a single diff over maxChars is always removed. Diffs of
            // 60000, 10000 and 5000 chars (75000 total) lose the 60000 one and keep 15000.
            while (totalChars > maxChars && processedDiffs.isNotEmpty()) {
                val removedDiff = processedDiffs.removeAt(processedDiffs.size - 1)
                totalChars -= removedDiff.length
            }
        }

        // If trimming ran, the list is in ascending length order rather than the original order;
        // sortBy is stable, so among equal lengths the later one is removed first.
        return processedDiffs
    }
}
