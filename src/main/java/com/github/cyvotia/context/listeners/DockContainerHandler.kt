package com.github.cyvotia.context.listeners

import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.CopilotPluginService
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.ui.docking.DockContainer
import com.intellij.ui.docking.DockManager
import com.intellij.ui.docking.DockableContent
import java.awt.Dimension
import java.awt.Point
import javax.swing.JComponent

/**
 * Drop target for editor tabs dragged onto targetComponent. Each tab whose key is a VirtualFile is
 * passed to fileProcessor and then activated in the editor.
 */
internal class DockContainerHandler(
    private val project: Project,
    private val targetComponent: JComponent,
    private val fileProcessor: FileProcessorService
) : DockContainer {
    
    companion object {
        private val logger = thisLogger()
    }
    
    /**
     * Register this DockContainer with the DockManager
     */
    fun register() {
        // Registration failures are only logged, so the caller carries on without tab drop
        // support.
        try {
            val dockManager = DockManager.getInstance(project)
            // The plugin service is the parent disposable, so this container's registration lasts
            // as long as that service.
            dockManager.register(this, CopilotPluginService.getInstance(project))
            logger.info("DockContainer registered for component: ${targetComponent.javaClass.simpleName}")
        } catch (e: Exception) {
            logger.error("Failed to register DockContainer", e)
        }
    }
    
    /**
     * Define the area that can accept dropped content
     */
    override fun getAcceptArea(): RelativeRectangle {
        return try {
            // A component with no parent is not in a visible hierarchy, so its on-screen area
            // cannot be resolved. An empty area is returned quietly, so no drop can land here.
            if (targetComponent.parent == null) {
                return RelativeRectangle(RelativePoint(targetComponent, Point(0, 0)), Dimension(0, 0))
            }
            // Use the entire bounds of the target component as the accept area
            val componentBounds = targetComponent.bounds
            val acceptArea = RelativeRectangle(targetComponent)
            logger.info("Accept area computed successfully: bounds=$componentBounds")
            acceptArea
        } catch (ex: Exception) {
            // Any failure returns a zero-size rectangle, so no drop can land here. The user gets
            // an error notification each time the area is requested and fails.
            logger.error("Error computing accept area for DockContainer", ex)
            // Send notification to user
            val notification = CopilotNotifications.createFullContentNotification(
                "GitHub Copilot",
                "Drag file from editor tab failed. See log for more details.",
               NotificationType.ERROR,
                true
            )
            notification.notify(project)
            // Return an empty rectangle
            RelativeRectangle(RelativePoint(targetComponent, Point(0, 0)), Dimension(0, 0))
        }
    }
    
    /**
     * Determine how to respond to the dragged content
     * This method decides whether to accept, deny, or copy the content
     */
    override fun getContentResponse(content: DockableContent<*>, point: RelativePoint?): DockContainer.ContentResponse {
        return when {
            // Check if the content contains VirtualFile
            content.key is VirtualFile -> {
                val file = content.key as VirtualFile
                logger.info("Content is VirtualFile: ${file.name} (path: ${file.path}), returning ACCEPT_COPY")
                DockContainer.ContentResponse.ACCEPT_COPY
            }
            else -> {
                logger.info("Content is not VirtualFile, returning DENY")
                DockContainer.ContentResponse.DENY
            }
        }
    }
    
    /**
     * Get the container component (the target component we're managing)
     */
    override fun getContainerComponent(): JComponent {
        return targetComponent
    }
    
    /**
     * Handle the actual addition of content to the container
     * This is called when the drop is completed
     */
    override fun add(content: DockableContent<*>, dropTarget: RelativePoint?) {
        // Errors are logged and swallowed so that a failing file does not break the dock manager's
        // drop handling.
        try {
            when {
                content.key is VirtualFile -> {
                    val file = content.key as VirtualFile
                    logger.info("Processing VirtualFile: ${file.name} (path: ${file.path})")
                    fileProcessor.processFile(file, "Editor Tab")
                    logger.info("File processed successfully: ${file.name}")
                    // Activate the file in the editor after processing
                    logger.info("Activating file in editor: ${file.name}")
                    // This runs only after processFile returns without throwing.
                    fileProcessor.activateFileInEditor(file)
                }
                else -> logger.info("Content key is not VirtualFile, skipping processing")
            }
        } catch (e: Exception) {
            logger.error("Error processing dockable content", e)
        }
    }
    
    /**
     * Always reporting non-empty and never asking for disposal keeps the dock manager from
     * removing this container between drops.
     */
    override fun isEmpty(): Boolean = false
    
    override fun isDisposeWhenEmpty(): Boolean = false
    
    override fun closeAll() {
        // Not implemented for drop targets
    }
}
