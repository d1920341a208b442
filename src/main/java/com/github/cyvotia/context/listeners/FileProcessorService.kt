/*
 * Sends a file to one of three addition listeners, picked by the UI kind fixed at construction,
 * and separately opens a file in the editor on a later event-dispatch cycle. Both methods catch
 * exceptions and log them, so a failing handler or a failed open never reaches the caller.
 */
package com.github.cyvotia.context.listeners

import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.edit.workingSet.EditFileInWorkingSetAdditionListener
import com.github.cyvotia.agent.references.AgentReferenceAdditionListener
import com.github.cyvotia.chat.references.ChatReferenceAdditionListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Service responsible for processing files dropped onto various UI surfaces
 * and routing them to the appropriate handlers based on UI type.
 */
internal class FileProcessorService(
    private val project: Project, 
    private val uiKindType: UiKindType
) {
    companion object {
        private val logger = Logger.getInstance(Companion::class.java)
    }

    /**
     * Processes a single file through the appropriate handler based on UI type
     */
    fun processFile(file: VirtualFile, source: String = "Drag and Drop") {
        logger.info("Processing file: ${file.name} from $source for $uiKindType")
        try {
            when (uiKindType) {
                UiKindType.CHAT -> {
                    ChatReferenceAdditionListener.onReferenceAddition(project, file)
                }

                UiKindType.EDITS -> {
                    EditFileInWorkingSetAdditionListener.onWorkingSetAddition(project, file)
                }

                UiKindType.AGENT -> {
                    AgentReferenceAdditionListener.onReferenceAddition(project, file)
                }
            }
        } catch (e: Exception) {
            logger.error("Failed to process file ${file.name} for $uiKindType", e)
        }
    }

    /**
     * Activates a file in the editor
     */
    fun activateFileInEditor(file: VirtualFile) {
        try {
            // The open is queued with invokeLater, so this method returns before the editor opens.
            // The inner catch covers failures inside that deferred run, and the outer one covers
            // only failures while queuing.
            ApplicationManager.getApplication().invokeLater {
                try {
                    with(FileEditorManager.getInstance(project)) {
                        openFile(file, true, true)!!
                    }
                } catch (e: Exception) {
                    logger.error("Failed to activate file in editor: ${file.name}", e)
                }
            }
        } catch (e: Exception) {
            logger.error("Error in activateFileInEditor", e)
        }
    }
}
