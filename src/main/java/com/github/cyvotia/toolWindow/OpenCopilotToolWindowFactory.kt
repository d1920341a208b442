/*
 * Builds a completions tool window for one project. createToolWindowContent makes a
 * CompletionsPanel and stores it in the project's user data, so the static editorSelectionChanged
 * can reach it. Disposing the panel clears that entry. Each request is tagged with a fresh
 * panelId. Server notifications carrying any other id are ignored, and accepted solutions are
 * added to the list on the UI thread. Insertion checks the document's modification stamp saved at
 * request time.
 */
package com.github.cyvotia.toolWindow

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.Document
import com.github.cyvotia.lang.agent.commands.GetPanelCompletionsCommand
import com.github.cyvotia.lang.agent.commands.GetPanelCompletionsResult
import com.github.cyvotia.lang.agent.lsp.Position
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.github.cyvotia.lsp.LSPUtil
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel

import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.UUID

import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListCellRenderer

/**
 * The completions tool window (github.copilotToolWindow): for the caret of the selected editor it
 * asks the language server for several completions (getPanelCompletions), lists the solutions the
 * server then sends as PanelSolution notifications, and inserts the one that is double-clicked.
 */
class OpenCopilotToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val panel = CompletionsPanel(project)
        // Created with an empty display name and not lockable. setDisposer disposes the panel when
        // the content is removed.
        val content = toolWindow.contentManager.factory.createContent(panel, "", false)
        content.setDisposer(panel)
        toolWindow.contentManager.addContent(content)
        project.putUserData(PANEL_KEY, panel)
        // After disposal the key is null, so later editor-selection calls do nothing.
        Disposer.register(panel) { project.putUserData(PANEL_KEY, null) }
        // Seeds the panel with the current editor so the status label is filled before any
        // selection event arrives.
        panel.editorChanged(FileEditorManager.getInstance(project).selectedTextEditor)
    }

    companion object {
        const val TOOL_WINDOW_ID = "github.copilotToolWindow"
        private val PANEL_KEY = Key.create<CompletionsPanel>("copilot.completionsPanel")

        /**
         * Called when the project's selected editor changes; null when it is not a text editor.
         */
        @JvmStatic
        fun editorSelectionChanged(project: Project, editor: Editor?) {
            project.getUserData(PANEL_KEY)?.editorChanged(editor)
        }
    }

    private class CompletionsPanel(private val project: Project) : BorderLayoutPanel(), Disposable {
        private val gson = Gson()
        private val status = JLabel()
        private val solutions = DefaultListModel<GetPanelCompletionsResult.Solution>()
        private val list = JBList(solutions)
        private var editor: Editor? = null
        /**
         * Id of the current request. It is null before any request and after an editor change, and
         * while null every Panel notification is ignored.
         */
        private var panelId: String? = null
        /**
         * Document modification stamp taken when completions were requested; it starts at -1
         * before any request.
         */
        private var requestStamp = -1L

        init {
            // A new label is built for every cell. The text is HTML-escaped and wrapped in pre,
            // which keeps line breaks and indentation of multi-line completions. Only the selected
            // cell is opaque; the others show the list background.
            list.cellRenderer = ListCellRenderer { _, solution, _, isSelected, _ ->
                JLabel("<html><pre>${escape(solution.displayText)}</pre></html>").apply {
                    border = JBUI.Borders.empty(4)
                    isOpaque = isSelected
                    if (isSelected) background = list.selectionBackground
                }
            }
            list.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // A single click only selects; a double click inserts the selected solution.
                    if (e.clickCount == 2) list.selectedValue?.let { accept(it) }
                }
            })
            val refresh = JButton("Get Completions").apply { addActionListener { requestCompletions() } }
            addToTop(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                add(refresh)
                add(status)
            })
            addToCenter(JBScrollPane(list))
            // The listener result is true only for Panel notifications that belong to this panel's
            // current request.
            CopilotAgentProcessService.getInstance().addNotificationListener(this) { method, params ->
                handleNotification(method, params)
            }
        }

        /**
         * Clearing panelId makes solutions still arriving for the previous editor's request be
         * dropped.
         */
        fun editorChanged(editor: Editor?) {
            this.editor = editor
            panelId = null
            solutions.clear()
            val file = editor?.let { FileDocumentManager.getInstance().getFile(it.document) }
            status.text = if (file == null) "Open a file to see completions" else file.name
        }

        private fun requestCompletions() {
            val editor = editor ?: return
            val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
            // A new id per click replaces the previous one, so late results of an earlier request
            // no longer match.
            val id = UUID.randomUUID().toString()
            panelId = id
            requestStamp = editor.document.modificationStamp
            solutions.clear()
            status.text = "Loading completions for ${file.name}…"
            val doc = runReadAction {
                val offset = editor.caretModel.offset
                val line = editor.document.getLineNumber(offset)
                // The tab size is passed for both indentation values, and spaces are requested
                // when the editor does not use tab characters.
                val indent = editor.settings.getTabSize(project)
                Document(
                    VirtualFileUri.from(file),
                    LSPUtil.version(editor.document),
                    Position.of(line, offset - editor.document.getLineStartOffset(line)),
                    null,
                    null,
                    !editor.settings.isUseTabCharacter(project),
                    indent,
                    indent
                )
            }
            // Results arrive as notifications; only failure is handled here, and its message is
            // shown only if this request is still current.
            CopilotAgentProcessService.getInstance()
                .executeCommand(GetPanelCompletionsCommand(id, doc, null))
                .onError { invokeLater { if (panelId == id) status.text = "Completions failed: ${it.message}" } }
        }

        private fun handleNotification(method: String, params: JsonElement): Boolean {
            when (method) {
                "PanelSolution" -> {
                    val solution = gson.fromJson(params, GetPanelCompletionsResult.Solution::class.java)
                    // Checked here on the notification thread and again on the UI thread, because
                    // panelId may change in between.
                    if (solution.panelId != panelId) return false
                    invokeLater { if (solution.panelId == panelId) solutions.addElement(solution) }
                    return true
                }
                "PanelSolutionsDone" -> {
                    val done = gson.fromJson(params, GetPanelCompletionsResult.DoneStatus::class.java)
                    if (done.panelId != panelId) return false
                    invokeLater {
                        // invokeLater runs tasks in the order they were queued, so solutions
                        // queued before this notification are already in the count.
                        status.text = if (done.isError) "Error: ${done.errorMessage}" else "${solutions.size()} completions"
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Replaces the solution's range in the document with its completion text.
         */
        private fun accept(solution: GetPanelCompletionsResult.Solution) {
            val editor = editor ?: return
            val document = editor.document
            val range = solution.range
            // Any edit since the request changes the stamp, so the server's ranges may be stale
            // and nothing is inserted.
            if (document.modificationStamp != requestStamp) {
                status.text = "File changed; get completions again"
                return
            }
            WriteCommandAction.runWriteCommandAction(project) {
                // Converts line and character to offsets. Example: start (3, 5) on a line
                // beginning at 100 gives 105.
                val start = document.getLineStartOffset(range.start.line) + range.start.character
                val end = document.getLineStartOffset(range.end.line) + range.end.character
                // The end is clamped into start..textLength. Example: an end of 300 in a
                // 250-character document becomes 250.
                document.replaceString(start, end.coerceIn(start, document.textLength), solution.completionText)
            }
        }

        /**
         * Nothing to release here; disposables registered on the panel, such as the key reset, run
         * through Disposer.
         */
        override fun dispose() {}

        /**
         * The ampersand is replaced first so the entities made by the later replacements are not
         * escaped twice. Example: "a<b" becomes "a&lt;b".
         */
        private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}
