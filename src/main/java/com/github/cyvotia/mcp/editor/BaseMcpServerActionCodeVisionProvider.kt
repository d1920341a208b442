package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.McpPrompt
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.McpTool
import com.github.cyvotia.mcp.McpToolInputSchema
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.service.McpServerActionCommandService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogView
import com.github.cyvotia.platform.utils.file
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionHost
import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering
import com.intellij.codeInsight.codeVision.CodeVisionState
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base class for MCP server action code vision providers.
 */
abstract class BaseMcpServerActionCodeVisionProvider : CodeVisionProvider<Unit>, Disposable {

    /**
     * Collection runs on the Main dispatcher. The SupervisorJob keeps a failed child from
     * cancelling the scope, and dispose cancels it.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mcpToolsService = MCPToolsService.getInstance()
    /**
     * This is true until the first emission. getAndSet lets exactly one emission be skipped.
     */
    internal val isFirstCollection = AtomicBoolean(true)

    init {
        // Register for disposal
        Disposer.register(ApplicationManager.getApplication(), this)

        // Collect MCP tools flow with debounce and trigger refresh on changes
        setupFlowCollection()
    }

    private fun setupFlowCollection() {
        coroutineScope.launch {
            mcpToolsService.mcpTools
                .debounce(300) // Debounce to avoid too frequent triggers
                .collect(McpToolsChangeCollector(this@BaseMcpServerActionCodeVisionProvider))
        }
    }

    /**
     * Invalidate code vision for all mcp.json files in all open projects
     */
    internal fun invalidateAllMcpJsonFiles() {
        // Data class to hold editor and project pair
        data class EditorProjectPair(val editor: Editor, val project: Project)

        // Collect editors and projects BEFORE switching to EDT
        val editorsToInvalidate = mutableListOf<EditorProjectPair>()
        // Editors are gathered on the calling thread. Only the invalidation itself is moved to the
        // EDT.
        val projectManager = com.intellij.openapi.project.ProjectManager.getInstance()

        projectManager.openProjects.forEach { project ->
            if (!project.isDisposed) {
                @Suppress("UnstableApiUsage")
                val openFiles = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).openFiles
                openFiles.forEach { file ->
                    if (file.name == "mcp.json") {
                        val fileEditorManager = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project)
                        // One file can be open in several editors, such as split views. Each
                        // editor gets its own invalidation.
                        val fileEditors = fileEditorManager.getEditors(file)

                        fileEditors.forEach { fileEditor ->
                            if (fileEditor is TextEditor) {
                                val editor = fileEditor.editor
                                if (!editor.isDisposed) {
                                    editorsToInvalidate.add(EditorProjectPair(editor, project))
                                }
                            }
                        }
                    }
                }
            }
        }

        // Now switch to EDT only for the invalidate call
        if (editorsToInvalidate.isNotEmpty()) {
            // Invalidation is deferred to the EDT. An editor or project can be disposed before
            // this runs, so both are checked again here.
            ApplicationManager.getApplication().invokeLater {
                editorsToInvalidate.forEach { (editor, project) ->
                    if (!editor.isDisposed && !project.isDisposed) {
                        val codeVisionHost = project.service<CodeVisionHost>()
                        codeVisionHost.invalidateProviderSignal.fire(
                            com.intellij.codeInsight.codeVision.CodeVisionHost.LensInvalidateSignal(editor)
                        )
                    }
                }
            }
        }
    }

    /**
     * Dispose resources when no longer needed
     */
    override fun dispose() {
        // This stops the tools flow collection. It runs when the application disposes, since the
        // provider is registered with it.
        coroutineScope.cancel()
    }

    override val name: String get() = NAME

    override val groupId: String get() = GROUP_ID

    override val relativeOrderings: List<CodeVisionRelativeOrdering> get() =
        listOf(CodeVisionRelativeOrdering.CodeVisionRelativeOrderingFirst)

    override val defaultAnchor: CodeVisionAnchorKind get() = CodeVisionAnchorKind.Top

    // No precomputation needed for Unit type
    override fun precomputeOnUiThread(editor: Editor) {
    }

    companion object {
        const val GROUP_ID = "com.github.cyvotia.mcp.editor.McpServerActions"
        const val NAME = "MCP Server Actions"

        private val MCP_PREVIEW_KEY = Key.create<Boolean>("mcp.preview.enabled")
    }

    /**
     * Computes whether the lens should be shown based on server status.
     *
     * @param status Server status.
     * @param hasError Whether there is an error.
     * @return True if the lens should be shown.
     */
    protected abstract fun shouldShowForStatus(status: String, hasError: Boolean): Boolean

    /**
     * Creates the code vision entry for a server.
     *
     * @param serverName Name of the server.
     * @param serverStatus Current status of the server.
     * @param hasError Whether there is an error.
     * @param serverInfo Server information.
     * @param editor Editor showing the lens.
     * @return The entry for the lens, or null to show none.
     */
    protected abstract fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor,
    ): CodeVisionEntry?

    override fun preparePreview(editor: Editor, file: com.intellij.psi.PsiFile) {
        // Mark the editor as a preview so lenses are computed with sample server data
        editor.putUserData(MCP_PREVIEW_KEY, true)
    }

    override fun computeCodeVision(editor: Editor, uiData: Unit): CodeVisionState {
        // Check if this is an mcp.json file
        val isPreview = editor.getUserData(MCP_PREVIEW_KEY) == true
        // Preview editors skip the file checks, because lenses there are built from sample data
        // rather than a real config file.
        if (!isPreview) {
            val file = editor.file ?: return CodeVisionState.READY_EMPTY

            if (file.name != "mcp.json") {
                return CodeVisionState.READY_EMPTY
            }

            // The raw path is compared first. The canonical path is only computed if that fails,
            // which covers symlinks and relative segments. Both comparisons ignore case.
            val configService = McpConfigurationService.getInstance()
            val configFile = try {
                configService.getConfigFile()
            } catch (e: Exception) {
                // If the config file cannot be resolved, no lenses are shown.
                return CodeVisionState.READY_EMPTY
            }

            // Verify this is the mcp.json file in MCP configuration directory
            if (!file.path.equals(configFile.absolutePath, ignoreCase = true) &&
                !File(file.path).canonicalPath.equals(configFile.canonicalPath, ignoreCase = true)
            ) {
                return CodeVisionState.READY_EMPTY
            }
        }

        return InlayHintsUtils.computeCodeVisionUnderReadAction {
            val document = editor.document
            val fileContent = ApplicationManager.getApplication().runReadAction<String> { document.text }

            // Parse the JSON to find server definitions
            if (!isValidJson(fileContent)) {
                return@computeCodeVisionUnderReadAction CodeVisionState.READY_EMPTY
            }

            val lenses = mutableListOf<Pair<TextRange, CodeVisionEntry>>()
            // Preview reads no live server state.
            val mcpToolsService = if (isPreview) null else MCPToolsService.getInstance()

            try {
                val gson = Gson()
                val jsonObject = gson.fromJson(fileContent, JsonObject::class.java)
                // If the parse returns null, this call throws, and the catch below returns an
                // empty state.
                val serversObject = jsonObject.getAsJsonObject("servers") ?: return@computeCodeVisionUnderReadAction CodeVisionState.READY_EMPTY

                // Find each server and add a lens for it
                serversObject.entrySet().forEach { (serverName, _) ->
                    val serverInfo = if (isPreview) {
                        createPreviewServerInfo(serverName)
                    } else {
                        // The non-null assertion holds because mcpToolsService is null only in
                        // preview, and preview takes the other branch.
                        mcpToolsService!!.mcpTools.value.find { it.name == serverName }
                    }
                    // A server with no matching entry in the tool list is treated as stopped, with
                    // no error.
                    val serverStatus = serverInfo?.status ?: "stopped"
                    val hasError = serverInfo?.error != null

                    // Only the check gets the lowercased status. createEntry receives the status
                    // with its original case.
                    val shouldShowLens = shouldShowForStatus(serverStatus.lowercase(), hasError)
                    if (!shouldShowLens) {
                        return@forEach
                    }

                    // A null entry skips this server only.
                    val lensEntry = createEntry(serverName, serverStatus, hasError, serverInfo, editor) ?: return@forEach

                    // This matches the first quoted key followed by a colon after the servers key. For
                    // {"servers":{"fs":{}}} the key starts at index 12, so the range is 13..15 and
                    // covers only fs.
                    val range = findServerNameRange(fileContent, serverName) ?: return@forEach
                    lenses.add(range to lensEntry)
                }

            } catch (e: Exception) {
                return@computeCodeVisionUnderReadAction CodeVisionState.READY_EMPTY
            }

            CodeVisionState.Ready(lenses)
        }
    }

    /**
     * Only running-server gets sample data. Any other name yields null and is shown as stopped.
     */
    private fun createPreviewServerInfo(serverName: String): McpServerWithTools? = when (serverName) {
        "running-server" -> {
            val sampleTools = listOf(
                McpTool("tool1", "description", McpToolInputSchema("object", emptyMap(), emptyList(), "Tool Input")),
                McpTool("tool2", "description", McpToolInputSchema("object", emptyMap(), emptyList(), "Tool Input")),
                McpTool("tool3", "description", McpToolInputSchema("object", emptyMap(), emptyList(), "Tool Input"))
            )
            val samplePrompts = listOf(
                McpPrompt(
                    "prompt1",
                    "description",
                    "Prompt 1",
                    emptyList()
                ),
                McpPrompt(
                    "prompt2",
                    "description",
                    "Prompt 2",
                    emptyList()
                )
            )
            // The error is null here, so hasError is false for the sample server.
            McpServerWithTools(serverName, "running", sampleTools, emptyList(), emptyList(), null, null, samplePrompts)
        }

        else -> null
    }

    private fun findServerNameRange(fileContent: String, serverName: String): TextRange? {
        val keyWithQuotes = "\"$serverName\""
        val serversMatch = Regex("\"servers\"\\s*:").find(fileContent)
        val searchStart = serversMatch?.range?.last?.plus(1) ?: 0
        val keyIndex = Regex(Regex.escape(keyWithQuotes) + "\\s*:").find(fileContent, searchStart)?.range?.first ?: -1
        if (keyIndex >= 0) {
            // Place the lens at the start of the server name (after the opening quote)
            val startOffset = keyIndex + 1
            val endOffset = keyIndex + 1 + serverName.length
            return TextRange(startOffset, endOffset)
        }

        return null
    }

    /**
     * This is also true when Gson returns null instead of an object. The caller relies on the
     * later catch to handle that case.
     */
    private fun isValidJson(content: String): Boolean =
        try {
            Gson().fromJson(content, JsonObject::class.java)
            true
        } catch (e: Exception) {
            false
        }

    /**
     * Handles the action triggered by a MCP server action.
     *
     * @param serverName Name of the server.
     * @param action Action to perform.
     */
    protected fun handleMCPServerAction(serverName: String, action: MCPServerAction) {
        val mcpServerActionCommandService = McpServerActionCommandService.getInstance()
        mcpServerActionCommandService.sendServerAction(serverName, action)
    }

    /**
     * Opens the MCP log tool window and selects the specific server tab.
     *
     * @param serverName Name of the server to select tab for.
     */
    protected fun openMcpLogToolWindowAndSelectServer(serverName: String) {
        // Any failure while opening the log window is swallowed. The last focused project's
        // tool window is used, or the first open project's if none is focused.
        try {
            // Get the focused project, falling back to the first open project
            val project = com.intellij.openapi.wm.IdeFocusManager.getGlobalInstance().lastFocusedFrame?.project
                ?: com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstOrNull() ?: return

            // Get tool window manager for project
            val toolWindowManager = com.intellij.openapi.wm.ToolWindowManager.getInstance(project)

            // Get the tool window
            val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot MCP Log")

            // Safety check if tool window exists
            if (toolWindow != null) {
                // Show tool window and select the specific server tab
                toolWindow.show {
                    // After showing, get the MCP log view and select the server tab
                    val contentManager = toolWindow.contentManager
                    // Only the first content tab is checked. If its disposer is not a
                    // CopilotMCPLogView, no server is selected.
                    val logView = contentManager.getContent(0)?.disposer as? CopilotMCPLogView

                    // Safety check if log view exists
                    if (logView != null) {
                        logView.selectServer(serverName)
                    }
                }
            }
        } catch (e: Exception) {
            // Failures while opening the log view are ignored
        }
    }
}
