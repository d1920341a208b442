package com.github.cyvotia.context.listeners

import com.github.cyvotia.UiKindType
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.JComponent

/**
 * Installs two drop paths: AWT DropTargets for file lists from Swing components, and one
 * DockContainer for editor tabs.
 */
class DragAndDropCoordinator(
    val project: Project,
    val uiKindType: UiKindType
) {
    
    companion object {
        private val logger = thisLogger()
    }
    
    // File processor passed to the dock container handler
    private val fileProcessor by lazy { FileProcessorService(project, uiKindType) }
    
    // Traditional drag-and-drop handler for AWT/Swing components
    private val traditionalDnDHandler by lazy { 
        DragAndDropFileListener(project, uiKindType) 
    }
    
    // Track if dock container has been registered
    private var dockContainerRegistered = false
    
    init {
        logger.info("DragAndDropCoordinator created for project: ${project.name}, UI kind: $uiKindType")
    }
    
    /**
     * Add both traditional drag-and-drop support and IntelliJ-native support
     * to all children of the given component
     */
    fun addDragAndDropListenerToAllChildren(component: Component) {
        logger.info("Adding drag and drop coordination to component: ${component.javaClass.simpleName}")
        
        // Add traditional drag-and-drop support for AWT/Swing components (for multiple files)
        traditionalDnDHandler.addDragAndDropListenerToAllChildren(component)
        logger.info("Traditional DnD support registered for ${component.javaClass.simpleName}")
        
        // Add IntelliJ-native drag-and-drop support (for single file)
        if (component is JComponent && !dockContainerRegistered) {
            val dockContainerHandler = DockContainerHandler(project, component, fileProcessor)
            dockContainerHandler.register()
            dockContainerRegistered = true
            logger.info("DockContainer support registered for ${component.javaClass.simpleName}")
        }
        
        logger.info("Drag and drop coordination setup completed for ${component.javaClass.simpleName}")
    }
}
