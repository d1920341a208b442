/*
 * Manages floating diff toolbars, at most one per editor, kept in the toolbars map with each entry
 * bundling the component, its popup and a listener on the editor component. updateToolbars, run
 * whenever the selected file editor changes, hides every toolbar and shows one only for the
 * selected text editor whose file has a pending diff in DiffService. A released editor loses its
 * entry. Moving or resizing an editor component rebuilds its popup after a 150 ms debounce so it
 * is recentred. Popup creation and showing are deferred onto the UI thread with invokeLater.
 */
package com.github.cyvotia.diff

import com.github.cyvotia.CopilotPluginService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Alarm
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.SwingUtilities

class DiffToolbarManager(
    private val project: Project,
    private val diffService: DiffService
) {
    /**
     * Holds everything one shown toolbar owns; component and popup are vars because refreshToolbar
     * swaps in new ones while keeping the same entry.
     */
    private class ToolbarData(
        val editor: Editor,
        val file: VirtualFile,
        var component: DiffToolbarComponent,
        var popup: JBPopup,
        var resizeListener: ComponentAdapter
    ) {
        fun dispose() {
            // All three steps share one try, so an exception in an earlier step skips the later
            // ones and is silently swallowed.
            try {
                component.dispose()
                popup.cancel()
                editor.component.removeComponentListener(resizeListener)
            } catch (_: Exception) {
            }
        }
    }
    
    private val toolbars = mutableMapOf<Editor, ToolbarData>()
    /**
     * Runs requests on the Swing thread and has the project as its parent disposable.
     */
    private val resizeAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, project)
    private val RESIZE_DELAY_MS = 150

    init {
        // Any change of the selected file editor re-evaluates which toolbar is shown.
        project.messageBus.connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun selectionChanged(event: FileEditorManagerEvent) {
                updateToolbars()
            }
        })

        EditorFactory.getInstance().addEditorFactoryListener(
            object : EditorFactoryListener {
                // Disposing before removal ensures the timer, popup and listener of a released
                // editor are not left behind.
                override fun editorReleased(event: EditorFactoryEvent) {
                    toolbars[event.editor]?.dispose()
                    toolbars.remove(event.editor)
                }
            }, 
            CopilotPluginService.getInstance(project)
        )
    }

    fun showToolbar(editor: Editor, file: VirtualFile) {
        // A second call for the same editor is ignored, so hideToolbar must run first to rebuild.
        // No toolbar appears if the file has no diff handler.
        if (toolbars.containsKey(editor)) return

        try {
            val diffHandler = diffService.getDiffHandler(file) ?: return
            
            // The callbacks capture file and diffHandler, so the toolbar keeps acting on the
            // handler that existed when it was built.
            val toolbarComponent = DiffToolbarComponent(
                editor = editor,
                onAccept = { diffService.acceptChanges(file) },
                onDiscard = { diffService.discardChanges(file) },
                onNextDiffBlock = { diffHandler.navigateToNextDiffBlock() },
                onPreviousDiffBlock = { diffHandler.navigateToPreviousDiffBlock() },
                getDiffBlockInfo = { diffHandler.getCurrentDiffBlockInfo() }
            )
            
            // The popup is not focusable and ignores outside clicks, window deactivation and the
            // cancel key, so only explicit cancel calls close it.
            val popup = JBPopupFactory.getInstance()
                .createComponentPopupBuilder(toolbarComponent, null)
                .setFocusable(false)
                .setCancelOnClickOutside(false)
                .setCancelOnWindowDeactivation(false)
                .setCancelKeyEnabled(false)
                .setShowBorder(false)
                .setShowShadow(true)
                .setResizable(false)
                .setMovable(false)
                .setMinSize(Dimension(360, editor.lineHeight + 10))
                .createPopup()

            // Assigned after creation because the builder needs the component first; the accept
            // and discard buttons use it to close the popup.
            toolbarComponent.popup = popup

            val resizeListener = object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    // Acts only while the editor still has an entry in toolbars.
                    if (toolbars.containsKey(editor)) {
                        debouncedRefreshToolbar(editor)
                    }
                }
                
                override fun componentMoved(e: ComponentEvent) {
                    if (toolbars.containsKey(editor)) {
                        debouncedRefreshToolbar(editor)
                    }
                }
            }
            editor.component.addComponentListener(resizeListener)

            val toolbarData = ToolbarData(editor, file, toolbarComponent, popup, resizeListener)
            // Stored before repositioning so that resize events arriving meanwhile find the entry.
            toolbars[editor] = toolbarData
            repositionToolbar(toolbarData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    private fun debouncedRefreshToolbar(editor: Editor) {
        // Cancelling pending requests first means a burst of events yields a single refresh 150 ms
        // after the last one. The alarm is shared by all editors, so a newer request for one
        // editor also drops a pending one for another.
        resizeAlarm.cancelAllRequests()
        resizeAlarm.addRequest({
            refreshToolbar(editor)
        }, RESIZE_DELAY_MS)
    }
    
    private fun refreshToolbar(editor: Editor) {
        // The entry is looked up inside the deferred block because hideToolbar may have removed it
        // in between.
        SwingUtilities.invokeLater {
            val toolbarData = toolbars[editor] ?: return@invokeLater
            
            try {
                // Only a visible popup is rebuilt; a hidden one is left as is.
                if (toolbarData.popup.isVisible) {
                    // Close and recreate popup with new component
                    toolbarData.popup.cancel()
                    
                    // If the file no longer has a diff handler, the whole toolbar is torn down
                    // instead of rebuilt.
                    val diffHandler = diffService.getDiffHandler(toolbarData.file) ?: run {
                        hideToolbar(editor)
                        return@invokeLater
                    }
                    val newComponent = DiffToolbarComponent(
                        editor = editor,
                        onAccept = { diffService.acceptChanges(toolbarData.file) },
                        onDiscard = { diffService.discardChanges(toolbarData.file) },
                        onNextDiffBlock = { diffHandler.navigateToNextDiffBlock() },
                        onPreviousDiffBlock = { diffHandler.navigateToPreviousDiffBlock() },
                        getDiffBlockInfo = { diffHandler.getCurrentDiffBlockInfo() }
                    )
                    
                    val newPopup = JBPopupFactory.getInstance()
                        .createComponentPopupBuilder(newComponent, null)
                        .setFocusable(false)
                        .setCancelOnClickOutside(false)
                        .setCancelOnWindowDeactivation(false)
                        .setCancelKeyEnabled(false)
                        .setShowBorder(false)
                        .setShowShadow(true)
                        .setResizable(false)
                        .setMovable(false)
                        .setMinSize(Dimension(360, editor.lineHeight + 10))
                        .createPopup()
                    
                    // Stops the old component's timer before the entry points at the new component
                    // and popup; the old popup was already cancelled above.
                    toolbarData.component.dispose()
                    
                    newComponent.popup = newPopup
                    toolbarData.component = newComponent
                    toolbarData.popup = newPopup
                    
                    // The position comes from the editor's current size, which is what the rebuild
                    // after a resize or move is for.
                    val position = newComponent.calculatePosition()
                    showPopupAtPosition(newPopup, position)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun hideToolbar(editor: Editor) {
        // Does nothing for an editor without a toolbar; dispose runs before the entry is removed.
        toolbars[editor]?.dispose()
        toolbars.remove(editor)
    }

    fun updateToolbars() {
        // Existing toolbars are hidden first; if no text editor is selected, none is shown.
        ApplicationManager.getApplication().invokeLater {
            try {
                val editorsToHide = toolbars.keys.toList()
                editorsToHide.forEach { hideToolbar(it) }

                val currentEditor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@invokeLater

                // The file is the first entry of selectedFiles, not one derived from
                // currentEditor.
                val currentFile = FileEditorManager.getInstance(project).selectedFiles.firstOrNull() ?: return@invokeLater
                
                // Only files with a pending diff get a toolbar.
                if (diffService.hasPendingDiff(currentFile)) {
                    showToolbar(currentEditor, currentFile)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun repositionToolbar(toolbarData: ToolbarData) {
        // Runs on the Swing event thread after events already queued.
        SwingUtilities.invokeLater {
            try {
                val position = toolbarData.component.calculatePosition()
                showPopupAtPosition(toolbarData.popup, position)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    private fun showPopupAtPosition(popup: JBPopup, position: RelativePoint) {
        // With a parent frame, the point is converted into that frame's coordinates and the popup
        // is shown relative to the frame; otherwise it is shown relative to the editor component
        // directly.
        val ideFrame = WindowManager.getInstance().suggestParentWindow(project)
        if (ideFrame != null) {
            val absolutePoint = position.getPoint(ideFrame)
            popup.show(RelativePoint(ideFrame, absolutePoint))
        } else {
            popup.show(position)
        }
    }
}
