/*
 * Applies new file content from an edit message to the session. The URI is first resolved to an
 * existing virtual file, or else a file is created at its local path. Either way the file joins
 * the session controller's working set, is marked updated with the content, and its diff is shown.
 * Existing files are skipped when their content already matches.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.session.SessionController
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.platform.utils.uriToIoFile
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.vfs.VirtualFile

class EditMessageDocumentManager(
    private val sessionController: SessionController,
    val log: Logger = GitHubLogger(EditMessageDocumentManager::class.java)
) {

    fun addDocumentEdit(fileUri: String, newContent: String) {
        val existing = fileUri.toVirtualFileByUrlOrNull()
        if (existing != null) {
            editExistingFile(existing, newContent)
        } else {
            val filePath = try {
                fileUri.uriToIoFile().absolutePath
            } catch (e: Exception) {
                log.warn("Failed to convert URI to file path: $fileUri", e)
                // A URI that can't be turned into a local path is logged and dropped, and no file
                // is created.
                return
            }
            createOrUpdateFile(filePath, newContent)
        }
    }

    private fun editExistingFile(virtualFile: VirtualFile, newContent: String) {
        // Returning early here means an identical file gets no working-set entry and no diff.
        if (!FileUtil.contentHasChanges(virtualFile, newContent)) return

        sessionController.addWorkingSetItem(virtualFile)
        sessionController.markWorkingSetItemUpdated(virtualFile, newContent)
        runInEdt { sessionController.showDiff(virtualFile, true) }
    }

    private fun createOrUpdateFile(
        filePath: String,
        content: String
    ) {
        val project = sessionController.session.project
        // The file is created empty; the new content is applied as a working set update.
        FileUtil.createOrUpdateFileWithTimeout(project, filePath, "")
            .thenAccept { (file, log) ->
                if (file == null) {
                    // The field is written as this.log because the destructured lambda parameter
                    // named log shadows it.
                    this.log.warn("Failed to create or update file at path: $filePath with $log")
                    return@thenAccept
                }
                // All three session calls run together on the EDT, while for an existing file only
                // showDiff is posted there.
                runInEdt {
                    sessionController.addWorkingSetItem(file)
                    sessionController.markWorkingSetItemUpdated(file, content)
                    sessionController.showDiff(file, true)
                }
            }
    }
}
