package com.github.cyvotia.mcp.editor

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.service.McpCredentialService
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering
import com.intellij.codeInsight.codeVision.CodeVisionState
import com.intellij.codeInsight.codeVision.ui.model.ClickableTextCodeVisionEntry
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Code Vision provider for MCP Server credential management.
 *
 * Displays in mcp.json files:
 * - credential status for input credentials (masked value when set / warning icon when not set)
 */
class McpConfigurationCodeVisionProvider : CodeVisionProvider<Unit> {
    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpConfigurationCodeVisionProvider"

        // Key to indicate preview mode (no file context needed)
        private val MCP_CONFIG_PREVIEW_KEY = Key.create<Boolean>("mcp.config.preview.enabled")
    }

    /**
     * Emits one lens per credential pattern that lies inside a named server block under "servers".
     * Patterns anywhere else get no lens.
     */
    override fun computeCodeVision(editor: Editor, uiData: Unit): CodeVisionState {
        // Check if in preview mode
        val isPreview = editor.getUserData(MCP_CONFIG_PREVIEW_KEY) == true

        // Get the virtual file (may be null in preview mode)
        val file = editor.file
        // Outside preview, a file and a project are required. The preview editor has neither, so
        // these checks are skipped there.
        if (!isPreview && file == null) {
            return CodeVisionState.READY_EMPTY
        }

        val project = editor.project
        if (!isPreview && project == null) {
            return CodeVisionState.READY_EMPTY
        }

        // Only process mcp.json files (skip check in preview mode)
        if (!isPreview && file != null && file.name != "mcp.json") {
            // Only files named exactly mcp.json get lenses.
            return CodeVisionState.READY_EMPTY
        }

        // Preview never reads stored credentials; it uses a mock value below.
        val credentialService = if (isPreview) null else McpCredentialService.getInstance()
        val document = editor.document

        // Read document text with read lock
        val fileContent = ApplicationManager.getApplication().runReadAction(Computable { document.text })

        val pattern = McpConfigurationService.CREDENTIAL_PATTERN
        val matcher = pattern.matcher(fileContent)
        val lenses: MutableList<Pair<TextRange, CodeVisionEntry>> = mutableListOf()

        // Build a map of credential pattern positions to their server names
        val serverNameMap = buildServerNameMap(fileContent)

        // Both scans use the same pattern, so a whole-document match is mapped only when a
        // server-section scan found a match starting at the same offset.
        while (matcher.find()) {
            val inputName = matcher.group(1)
            // Use document offsets for CodeVision ranges (not file offsets!)
            val startOffset = matcher.start()
            val endOffset = matcher.end()
            // Find which server this pattern belongs to using position-based lookup
            val serverName = serverNameMap[startOffset]
            // Matches outside every server block have no entry and are skipped.
            if (serverName != null) {
                // Credentials are stored per server and input. For example, server "api" with
                // ${input:TOKEN} uses the key "api_TOKEN".
                val tokenKey = "${serverName}_$inputName"
                // Preview mode: simulate that a credential exists
                val credential = if (isPreview) "mock_value" else credentialService?.getCredential(tokenKey)
                val range = TextRange(startOffset, endOffset)
                // An empty stored value counts as unset and shows the warning entry.
                if (!credential.isNullOrEmpty()) {
                    // The label is fixed, so neither the value nor its length is shown.
                    val entry = ClickableTextCodeVisionEntry(
                        " =******",
                        PROVIDER_ID,
                        onClick = { _, _ ->
                            // Open the MCP settings page
                            if (project != null) {
                                openMcpSettings(project)
                            }
                        },
                        tooltip = "Open the settings page",
                    )
                    // Both entries stay inline rather than being moved into the overflow popup.
                    entry.showInMorePopup = false
                    lenses.add(range to entry)
                } else {
                    // Show warning icon if no credentials found
                    val entry = ClickableTextCodeVisionEntry(
                        "",
                        PROVIDER_ID,
                        onClick = { _, _ ->
                            // Open the MCP settings page
                            if (project != null) {
                                openMcpSettings(project)
                            }
                        },
                        icon = CopilotIcons.Warning,
                        tooltip = "Open the settings page",
                    )
                    entry.showInMorePopup = false
                    lenses.add(range to entry)
                }
            }
        }

        return CodeVisionState.Ready(lenses)
    }

    /**
     * Opens the MCP settings page in IntelliJ IDEA settings.
     */
    private fun openMcpSettings(project: Project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, McpConfigurable::class.java)
    }

    /**
     * Build a map of document positions to server names for fast lookup.
     */
    private fun buildServerNameMap(fileContent: String): Map<Int, String> {
        // An empty document (null root), invalid JSON or a non-object "servers" value ends in the
        // catch. None of these produce lenses.
        val serverNameMap = mutableMapOf<Int, String>()
        try {
            val gson = Gson()
            val jsonRoot = gson.fromJson(fileContent, JsonObject::class.java)
            val servers = jsonRoot.getAsJsonObject("servers") ?: return emptyMap()

            // For each server, find the position range in the document
            for (entry in servers.entrySet()) {
                val serverName = entry.key
                val serverConfig = entry.value

                // Servers whose value is not an object are never scanned.
                if (serverConfig.isJsonObject) {
                    // Find patterns within this server's configuration by position
                    findPatternPositions(fileContent, serverName, serverNameMap)
                }
            }
            return serverNameMap
        } catch (_: Exception) {
            // Ignore parsing errors
            return emptyMap()
        }
    }

    /**
     * Find all ${input:...} patterns within a server's configuration
     * and add them to the position-to-name map.
     */
    private fun findPatternPositions(
        fileContent: String,
        serverName: String,
        serverNameMap: MutableMap<Int, String>
    ) {
        // Find the server configuration block in the file by position
        val serverConfigInFile = findServerConfigInFile(fileContent, serverName)
        if (serverConfigInFile != null) {
            val (serverStartPos, serverEndPos) = serverConfigInFile
            // Extract the server configuration section from the file
            val serverSection = fileContent.substring(serverStartPos, serverEndPos)

            // Find patterns within this section
            val sectionMatcher = McpConfigurationService.CREDENTIAL_PATTERN.matcher(serverSection)

            while (sectionMatcher.find()) {
                // Map the absolute position to the server name
                val absolutePosition = serverStartPos + sectionMatcher.start()
                serverNameMap[absolutePosition] = serverName
            }
        }
    }

    /**
     * Find the start and end positions of a server configuration in the file.
     * Returns pair of (start, end) or null if not found.
     */
    private fun findServerConfigInFile(fileContent: String, serverName: String): Pair<Int, Int>? {
        // Only the first occurrence of the quoted server name followed by an opening brace is
        // used, wherever it appears in the file.
        val serverPattern = "\"${Regex.escape(serverName)}\"\\s*:\\s*\\{".toRegex()
        val startMatch = serverPattern.find(fileContent) ?: return null

        val startPos = startMatch.range.first
        // Depth starts at 0 just after the opening brace. A closing brace at depth 0 ends the
        // block, and the returned end is exclusive.
        var braceCount = 0
        var inString = false
        var escaped = false

        // Find matching closing brace using brace counting
        for (i in (startMatch.range.last + 1) until fileContent.length) {
            val c = fileContent[i]

            when {
                // The character after a backslash inside a string is consumed, so \" does not
                // toggle string state. Braces inside strings are ignored.
                escaped -> escaped = false
                c == '\\' && inString -> escaped = true
                c == '"' -> inString = !inString
                !inString && c == '{' -> braceCount++
                !inString && c == '}' -> {
                    if (braceCount == 0) {
                        return Pair(startPos, i + 1)
                    }
                    braceCount--
                }
            }
        }

        // Unbalanced braces leave that server's patterns unmapped.
        return null
    }

    override fun precomputeOnUiThread(editor: Editor) {}

    /**
     * Only the settings preview editor carries this flag, which enables mock credentials and skips
     * file checks.
     */
    override fun preparePreview(editor: Editor, file: PsiFile) {
        // Set preview mode flag in editor's user data
        editor.putUserData(MCP_CONFIG_PREVIEW_KEY, true)
    }

    override val name: String
        get() = "MCP Configuration"

    /**
     * Must equal McpConfigurationCodeVisionGroupSettingProvider.groupId so this provider is
     * grouped under that setting.
     */
    override val groupId: String
        get() = "com.github.cyvotia.mcp.editor.McpConfiguration"

    override val relativeOrderings: List<CodeVisionRelativeOrdering>
        get() = listOf()

    override val defaultAnchor: CodeVisionAnchorKind
        get() = CodeVisionAnchorKind.Default

    override val id: String
        get() = PROVIDER_ID
}
