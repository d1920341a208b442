/*
 * Shows a notice that the file selected in an open project is under content exclusion. At
 * construction it registers a project-open callback and walks the projects already open. Each
 * project gets one editor-selection listener, and subscribedProjects, keyed by location hash,
 * stops a second one being attached. Every selection change runs checkFileAndUpdateUI, which waits
 * for the status service's future and then reads the synchronous status to set the panel's
 * visibility.
 */
package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.chat.panels.InfoPanel
import com.github.cyvotia.platform.utils.PlatformProjectService
import com.github.cyvotia.platform.utils.currentFile
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.runOnEdt
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.labels.LinkLabel
import io.ktor.util.collections.ConcurrentSet
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke

class ContentExclusionInfoPanel : InfoPanel() {
    /**
     * Holds location hashes of projects already given a selection listener. An entry is removed
     * when its project is disposed.
     */
    private val subscribedProjects = ConcurrentSet<String>()
    private val projectService = PlatformProjectService()
    private val contentExclusionService = ContentExclusionStatusService()

    init {
        // Starts hidden so no notice appears before the first check completes.
        isVisible = false
        listenProjectOpen()
    }

    override fun content(): Component {
        val jPanel = JPanel()
        jPanel.layout = BoxLayout(jPanel, BoxLayout.Y_AXIS)
        jPanel.isOpaque = false

        val informationalText = JLabel("<HTML>The current file is restricted and won’t be used as context.</HTML>")
        informationalText.alignmentX = Component.LEFT_ALIGNMENT
        jPanel.add(informationalText)

        val linkPanel = JPanel()
        linkPanel.isOpaque = false
        linkPanel.alignmentX = Component.LEFT_ALIGNMENT
        // Zero gaps keep the link flush with the left edge of the text above.
        linkPanel.layout = FlowLayout(FlowLayout.LEFT, 0, 0)
        linkPanel.add(linkLabel())
        jPanel.add(linkPanel)

        return jPanel
    }

    private fun linkLabel(): JLabel {
        val link = "https://docs.github.com/en/copilot/managing-github-copilot-in-your-organization/configuring-content-exclusions-for-github-copilot"
        // A mouse click runs the listener that opens the browser. The ENTER binding calls doClick,
        // which replays a click through that same listener.
        return LinkLabel<Any>("What is this?", null).apply {
            setListener({ _, _ -> BrowserUtil.browse(link) }, null)
            isFocusable = true
            actionMap.put("openLink", object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) {
                    doClick()
                }
            })
            // The input map used here only fires while the label has focus, which is why
            // isFocusable is set above.
            inputMap.put(KeyStroke.getKeyStroke("ENTER"), "openLink")
        }
    }

    private fun listenProjectOpen() {
        // The callback is registered before the sweep. Both paths add the location hash before
        // attaching a listener, so only the first path to reach a project attaches one.
        projectService.onProjectOpened(::projectOpened)
        projectService.getAllProjects().forEach { project ->
            if (subscribedProjects.add(project.locationHash)) {
                fileEditorManagerListener(project)
            }
            // Runs for every project, even one already subscribed, so the visibility is set for
            // the file open now.
            checkFileAndUpdateUI(project)
        }
    }

    private fun fileEditorManagerListener(project: Project) {
        // Clearing the hash on dispose lets a later project with the same location hash be
        // subscribed again.
        Disposer.register(project) { subscribedProjects.remove(project.locationHash) }
        project.messageBus.connect().subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun selectionChanged(event: FileEditorManagerEvent) {
                    checkFileAndUpdateUI(project)
                }
            })

    }

    private fun checkFileAndUpdateUI(project: Project) {
        // With no selected file the notice is hidden and no status lookup is made.
        val file = project.currentFile ?: run {
            runOnEdt { isVisible = false }
            return
        }
        runOnEdt {
            // A null future leaves the visibility as it was.
            val future = contentExclusionService.isExcludedFuture(file.uri) ?: return@runOnEdt
            future.thenRun {
                runOnEdt {
                    // Reads the selection again instead of using file, because it may have changed
                    // while the future was pending. Visibility therefore follows the file shown
                    // when the future completes. With no file, the URI falls back to an empty
                    // string.
                    val currentFile = project.currentFile
                    val uri = currentFile?.uri ?: ""
                    val isExcluded = contentExclusionService.isExcluded(uri)
                    isVisible = isExcluded
                }
            }
        }
    }

    private fun projectOpened(project: Project) {
        // add returns false for a known project, so the listener is never attached twice.
        if (subscribedProjects.add(project.locationHash)) {
            // Attaching the listener and the first check are deferred to the application's event
            // queue.
            ApplicationManager.getApplication().invokeLater {
                fileEditorManagerListener(project)
                checkFileAndUpdateUI(project)
            }
        }
    }
}
