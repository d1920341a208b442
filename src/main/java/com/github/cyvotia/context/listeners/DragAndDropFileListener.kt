/*
 * Lets Swing components accept dropped files by attaching an AWT DropTarget to every component in
 * a tree and sending each valid dropped VirtualFile to FileProcessorService, tagged "Project
 * Tree". Both dragEnter and drop read files from the drag's Transferable through the same
 * extraction. Files come from the standard file-list flavor first; only if that yields none is a
 * ChangeListDragBean read by reflection. Directories always pass the filter, and binary files pass
 * only when they are images.
 */
package com.github.cyvotia.context.listeners

import com.github.cyvotia.UiKindType
import com.github.cyvotia.platform.utils.isImageFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ui.ChangeListDragBean
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.io.File

class DragAndDropFileListener(
    val project: Project,
    val uiKindType: UiKindType
) : DropTargetAdapter() {

    // Processes the dropped files
    private val fileProcessor = FileProcessorService(project, uiKindType)

    override fun drop(event: DropTargetDropEvent) {
        try {
            // The drop is accepted before its data is read. Any exception while reading or
            // processing rejects the drop and reports failure, and files processed before the
            // error stay processed.
            event.acceptDrop(DnDConstants.ACTION_LINK)
            val virtualFiles = getValidVirtualFiles(event)
            for (vFile in virtualFiles) {
                fileProcessor.processFile(vFile, "Project Tree")
            }
            event.dropComplete(true)
        } catch (ex: Exception) {
            // The drop was already accepted, so rejecting it may throw. The call is wrapped so
            // that dropComplete(false) still runs.
            runCatching { event.rejectDrop() }
            event.dropComplete(false)
        }
    }

    override fun dragEnter(event: DropTargetDragEvent?) {
        if (event != null && getValidVirtualFiles(event).isNotEmpty()) {
            // When no valid file is found, the drag is left unaccepted.
            event.acceptDrag(DnDConstants.ACTION_MOVE)
        }
    }

    /**
     * Common function to extract valid virtual files from drag/drop events
     */
    private fun getValidVirtualFiles(event: DropTargetDragEvent): List<VirtualFile> {
        val transferable = event.transferable
        return getValidVirtualFilesFromTransferable(transferable)
    }

    private fun getValidVirtualFiles(event: DropTargetDropEvent): List<VirtualFile> {
        val transferable = event.transferable
        return getValidVirtualFilesFromTransferable(transferable)
    }

    /**
     * Common function to process Transferable objects and extract valid virtual files.
     * Handles both direct file lists and indirect ChangeListDragBean scenarios.
     */
    private fun getValidVirtualFilesFromTransferable(transferable: Transferable): List<VirtualFile> {
        val fileFlavor = DataFlavor.javaFileListFlavor
        var virtualFiles = mutableListOf<VirtualFile>()

        // Try standard file list
        if (transferable.isDataFlavorSupported(fileFlavor)) {
            // A payload that is not a List, and any File with no local VirtualFile, are dropped
            // silently. An empty result falls through to the bean path below.
            virtualFiles = (transferable.getTransferData(fileFlavor) as? List<*>)
                ?.filterIsInstance<File>()
                ?.mapNotNull { file -> LocalFileSystem.getInstance().findFileByIoFile(file) }
                ?.filter { file -> file.isValidDraggedFileOrDirectory() }
                ?.toMutableList() ?: mutableListOf()
        }

        // Try ChangeListDragBean if no files found
        if (virtualFiles.isEmpty()) {
            // The same file-list flavor is read again and cast to ChangeListDragBean. A throw or a
            // different type gives null, so this path is skipped.
            val changeListDragBean = runCatching {
                transferable.getTransferData(DataFlavor.javaFileListFlavor) as? ChangeListDragBean
            }.getOrNull()

            changeListDragBean?.let { dragBean ->
                val methods = listOf("getChanges", "getUnversionedFiles", "getIgnoredFiles")
                // Each getter is looked up by name, and a missing or failing one only skips that
                // getter. For example, a list with two text files and one non-image binary adds
                // two files.
                methods.forEach { methodName ->
                    runCatching {
                        val method = dragBean.javaClass.getMethod(methodName)
                        (method.invoke(dragBean) as? List<*>)?.forEach { item ->
                            DragAndDropUtils.extractVirtualFileFromObject(item)?.let { vFile ->
                                if (vFile.isValidDraggedFileOrDirectory()) virtualFiles.add(vFile)
                            }
                        }
                    }
                }
            }
        }

        return virtualFiles
    }

    /**
     * Common validation function for both files and directories
     */
    private fun VirtualFile.isValidDraggedFileOrDirectory(): Boolean {
        // If it's a directory, always accept it for processing
        if (this.isDirectory) {
            return true
        }
        
        // If it's a file, check that it's not binary (but allow supported image files)
        if (this.fileType.isBinary && !isImageFile(this)) {
            return false
        }
        
        return true
    }

    // Recursively add DropTarget to all child components (AWT/Swing)
    fun addDragAndDropListenerToAllChildren(component: Component) {
        // Every component, including the root, gets its own DropTarget sharing this listener and
        // its single FileProcessorService.
        DropTarget(component, DnDConstants.ACTION_LINK, this, true, null)

        if (component is Container) {
            for (child in component.components) {
                addDragAndDropListenerToAllChildren(child)
            }
        }
    }
}
