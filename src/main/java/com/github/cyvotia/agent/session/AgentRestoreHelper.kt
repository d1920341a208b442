package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.WorkingSetData
import com.github.cyvotia.agent.message.reveal
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.platform.utils.FileUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFileManager
import java.awt.Component

/**
 * Helper class for restoring files to their checkpoint state.
 */
class AgentRestoreHelper(
    private val project: Project,
    private val diffService: DiffService = DiffService.getInstance(project)
) {
    /**
     * Confirm restoration with the user.
     *
     * @return true if the user confirms, false otherwise.
     */
    fun confirmRestoration(): Boolean {
        // showDialog returns the index of the chosen button, so 0 is "Restore" and 1 is "Cancel";
        // the 0 after the options also makes "Restore" the default button.
        val result = Messages.showDialog(
            project,
            "This will restore all files to their checkpoint state. Do you still want to proceed?",
            "Restore to Checkpoint?",
            arrayOf(
                "Restore",
                "Cancel"
            ),
            0,
            Messages.getQuestionIcon()
        )
        // Only index 0 confirms; any other result counts as a refusal.
        return result == 0
    }

    /**
     * Find all file URLs that will be affected by the restore operation.
     *
     * @param components Array of components
     * @param checkpointIndex Index of the checkpoint to restore to.
     * @return Set of file URLs that will be affected.
     */
    fun findAffectedFiles(components: Array<Component>, checkpointIndex: Int): Set<String> {
        // The range starts at checkpointIndex, so the checkpoint's own component is included. An
        // index equal to components.size gives an empty set, and a negative index makes slice
        // throw.
        return extractWorkingSetDataFromComponents(components, checkpointIndex until components.size)
            .map { it.file.url }
            .toSet()
    }

    /**
     * Determine the restoration state for each affected file.
     *
     * @param components       The array of components to search through.
     * @param checkpointIndex  The index of the checkpoint component.
     * @param affectedFiles    The set of file URLs that will be affected.
     * @return A map of file URLs to their content strings for restoration.
     */
    fun determineFileRestorationStates(
        components: Array<Component>,
        checkpointIndex: Int,
        affectedFiles: Set<String>
    ): Map<String, String> {
        // Both steps fill one map, so the first step wins for any file it finds. A file found by
        // neither step is left out and is not restored.
        val filesToRestore = mutableMapOf<String, String>()

        // Find files before checkpoint (where checkpoint modified them)
        findPreviousFileStates(components, checkpointIndex, affectedFiles, filesToRestore)

        // Find files that didn't exist before checkpoint (use originalContent as new files)
        findOriginalContentForIncludedFiles(components, checkpointIndex, affectedFiles, filesToRestore)

        return filesToRestore
    }

    /**
     * Find the most recent state of each file before the checkpoint.
     */
    fun findPreviousFileStates(
        components: Array<Component>,
        checkpointIndex: Int,
        affectedFiles: Set<String>,
        filesToRestore: MutableMap<String, String>
    ) {
        // The list is reversed so the latest entry before the checkpoint is seen first. For
        // example, if a file changes in components 1 and 3 and the checkpoint is 5, the content
        // from component 3 is kept.
        extractWorkingSetDataFromComponents(components, 0 until checkpointIndex)
            .toList()
            .reversed()
            .forEach { workingSetData ->
                val fileUrl = workingSetData.file.url
                // The first entry written for a file is kept, which, given the reversed order, is
                // the latest one. This also keeps any entry the caller already put in the map.
                if (fileUrl in affectedFiles && fileUrl !in filesToRestore) {
                    // A null newContent falls back to originalContent.
                    filesToRestore[fileUrl] = workingSetData.newContent ?: workingSetData.originalContent
                }
            }
    }

    /**
     * Find the original content for files included in the affected files but not found before the checkpoint.
     */
    fun findOriginalContentForIncludedFiles(
        components: Array<Component>,
        checkpointIndex: Int,
        affectedFiles: Set<String>,
        filesToRestore: MutableMap<String, String>
    ) {
        // Find the original content of files first modified after checkpoint (these didn't exist before checkpoint)
        val workingSetDataMap = extractWorkingSetDataFromComponents(components, checkpointIndex until components.size)
            .groupBy { it.file.url }
            .mapValues { (_, dataList) -> dataList.first() }

        // groupBy keeps encounter order, so first() is the earliest entry at or after the
        // checkpoint. Its originalContent is the file before its first change.
        affectedFiles.filter { it !in filesToRestore }.forEach { fileUrl ->
            workingSetDataMap[fileUrl]?.let { workingSetData ->
                filesToRestore[fileUrl] = workingSetData.originalContent
            }
        }
    }

    /**
     * Restore files to their checkpoint state.
     *
     * @param filesToRestore       Map of file URLs to their content for restoration.
     */
    fun restoreFiles(filesToRestore: Map<String, String>) {
        // URLs that no longer resolve to a file are skipped silently.
        filesToRestore.forEach { (fileUrl, content) ->
            val file = VirtualFileManager.getInstance().findFileByUrl(fileUrl)
            if (file != null) {
                // Any pending diff is discarded before writing, so the restored content goes onto
                // a file with no pending diff.
                if (diffService.hasPendingDiff(file)) {
                    diffService.discardChanges(file)
                }
                FileUtil.updateDocumentContent(project, file, content)
            }
        }
    }

    /**
     * Extract working set data from components across a specified index range.
     *
     * @param components Array of components to extract from.
     * @param indexRange Range of indices to process (e.g., [0, checkpointIndex), [0, size), or [checkpointIndex, size)).
     * @return Sequence of WorkingSetData in component order.
     */
    fun extractWorkingSetDataFromComponents(
        components: Array<Component>,
        indexRange: IntRange
    ): Sequence<WorkingSetData> {
        // Components that are not agent messages are skipped. The result is lazy and keeps
        // component, content and file order.
        return components.slice(indexRange).asSequence()
            .mapNotNull { component -> component as? CopilotAgentMessageComponent }
            .flatMap { copilotAgentMessageComponent ->
                // Use reveal to expand all compressed/connected messages
                copilotAgentMessageComponent.message.contents.reveal()
                    .filterIsInstance<MessageContent.WorkingSet>()
            }.flatMap { workingSetMessageContent -> workingSetMessageContent.files }
    }
}
