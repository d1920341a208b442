package com.github.cyvotia.settings.mcp

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.dialog.McpSamplingAutoApproveDialog
import com.github.cyvotia.mcp.dialog.McpSamplingModelSelectorDialog
import com.github.cyvotia.mcp.registry.service.McpRegistryService
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.service.McpFileService
import com.github.cyvotia.mcp.service.McpSamplingConfigurationService
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.general.GeneralConfigurable
import com.github.cyvotia.ui.component.Panel.panelBuilder
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.textField
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.codeInsight.codeVision.CodeVisionHost
import com.intellij.ide.starters.shared.hyperLink
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.components.JBPasswordField
import javax.swing.JComponent

/**
 * MCP (Model Context Protocol) application-wide settings configurable.
 * Contains server configuration, registry, sampling, and token settings.
 */
class McpConfigurable : Configurable {

    private var component: JComponent? = null

    private val configurationService = McpConfigurationService.getInstance()

    // Track special tokens and their values
    @Volatile
    private var specialTokens: List<String> = emptyList()
    private val tokenFields = mutableMapOf<String, JBPasswordField>()
    private var tokenValues: MutableMap<String, String> = mutableMapOf()
    private var initialTokenValues: MutableMap<String, String> = mutableMapOf()

    // MCP Registry URL settings
    var mcpRegistryUrl: String = ""
    private var isRegistryOnlyMode: Boolean = false
    private var enforcedRegistryUrl: String = ""

    /**
     * Loads the registry mode and URL and starts the background token load before the panel is
     * first built.
     */
    init {
        // Initialize the configurable
        reset()
    }

    override fun getDisplayName(): String = CopilotBundleEx.McpConfigurable.displayName

    override fun createComponent(): JComponent {
        if (component == null) {
            // The token rows are built from this list, so it is read before the panel is built.
            specialTokens = configurationService.getSpecialTokens()
            component = createMainComponent()
        }
        
        // Refresh token values whenever the component is created or shown
        refreshTokens()
        
        return component!!
    }
    
    /**
     * Refresh the special tokens list and their stored values.
     */
    private fun refreshTokens() {
        // Load tokens on a background thread
        ApplicationManager.getApplication().executeOnPooledThread {
            specialTokens = configurationService.getSpecialTokens()
            // Load stored token values
            val loadedValues = specialTokens.associateWith { token ->
                configurationService.getTokenCredential(token) ?: ""
            }

            // Update state and UI on EDT
            ApplicationManager.getApplication().invokeLater {
                tokenValues.clear()
                tokenValues.putAll(loadedValues)
                initialTokenValues.clear()
                initialTokenValues.putAll(loadedValues)
                // Update the UI fields with loaded values
                tokenFields.forEach { (token, field) ->
                    field.text = tokenValues[token] ?: ""
                }
            }
        }
    }

    /**
     * Null feature flags count as disabled, so the policy message is shown until flags are
     * available. This is decided once per panel build.
     */
    private fun isMcpEnabled(): Boolean {
        val featureFlags = FeatureFlagManager.featureFlags
        // Treated as disabled while feature flags are not available
        return featureFlags?.isMcpEnabled ?: false
    }

    private fun createMainComponent(): JComponent {
        // Check if MCP is enabled by feature flags
        if (!isMcpEnabled()) {
            return panelBuilder {
                row {
                    comment("MCP servers are disabled by your organization's policy. To enable them, please contact your administrator.")
                }
                row {
                    hyperLink("Get More Info about Copilot Policies", "https://docs.github.com/en/copilot/how-tos/administer-copilot/manage-for-organization/manage-policies")
                }
            }
        }
        
        return panelBuilder {
            row {
                label("Model Context Protocol (MCP)") { noGaps() }
            }
            row {
                @Suppress("DialogTitleCapitalization")
                description("Model Context Protocol server configurations") {
                    gaps { small { top() } }
                }
            }
            row {
                button("Configure") {
                    McpFileService().openFile()
                }
            }
            
            // Add MCP Registry URL section if feature is enabled
            if (FeatureFlagManager.isMcpRegistryEnabled) {
                row {
                    titledSeparator("MCP Registry") {
                        gaps { medium { top() } }
                    }
                }
                
                // Show registry-only mode message if applicable
                if (isRegistryOnlyMode) {
                    row {
                        description("Registry URL has been set by your organization's policy: $enforcedRegistryUrl") {
                            gaps { small { top() } }
                        }
                    }
                    row {
                        // In registry-only mode the field stays bound to mcpRegistryUrl but is
                        // disabled; the enforced URL is shown in the description above.
                        textField("MCP Registry Base URL:", ::mcpRegistryUrl) {
                            gaps { medium { top() } }
                            horizontalAlignFill()
                            enabled(false)
                        }
                    }
                    row {
                        description("This URL is managed by your organization and cannot be modified.") {
                            gaps { small { top() } }
                        }
                    }
                } else {
                    row {
                        @Suppress("DialogTitleCapitalization")
                        description("Base URL for a specification-compliant MCP registry (e.g. https://api.mcp.github.com).") {
                            gaps { small { top() } }
                        }
                    }
                    row {
                        textField("MCP Registry Base URL:", ::mcpRegistryUrl) {
                            gaps { medium { top() } }
                            horizontalAlignFill()
                        }
                    }
                }
            }
            
            // Add MCP Sampling section
            row {
                titledSeparator("MCP Sampling (Optional)") {
                    noGaps()
                    gaps { large { top() } }
                }
            }
            
            row {
                button("Allowed Models…") {
                    // Uses the first open project, or the default project when none is open.
                    val project = ProjectManager.getInstance().openProjects.firstOrNull()
                        ?: ProjectManager.getInstance().defaultProject
                    val dialog = McpSamplingModelSelectorDialog(project, "Global")
                    if (dialog.showAndGet()) {
                        val selected = dialog.selectedModelNames()
                        McpSamplingConfigurationService.getInstance()
                            .setGlobalSamplingConfig(
                                McpSamplingConfigurationService.SamplingConfig(selected)
                            )
                    }
                }
            }
            
            row {
                @Suppress("DialogTitleCapitalization")
                description("Configure which models are exposed to all MCP servers for sampling (making model requests in the background). To configure models for a specific MCP server, go to Server-level configuration.") {
                    gaps { small { top() } }
                }
            }

            row {
                link("Server Level Configuration", {
                    // Close the settings dialog
                    SettingsDialog.findInstanceFromFocus()?.close(0)
                    McpFileService().openFile()
                }) {
                    gaps { small { top() } }
                }
            }
            
            row {
                label("Auto Approve for Sampling:") {
                    gaps { small { top() } }
                }
            }
            
            row {
                button("Configure") {
                    val project = ProjectManager.getInstance().openProjects.firstOrNull()
                        ?: ProjectManager.getInstance().defaultProject
                    McpSamplingAutoApproveDialog(project).show()
                }
            }

            // Add Special Tokens section if tokens exist
            if (specialTokens.isNotEmpty()) {
                row {
                    titledSeparator("Special Tokens") {
                        gaps { medium { top() } }
                    }
                }

                row {
                    description("Some MCP servers require special tokens. Configure their values below:") {
                        gaps { small { top() } }
                    }
                }

                // The token section is built only if specialTokens is non-empty when the panel is
                // built; the stored values are filled in by refreshTokens on a pooled thread.
                specialTokens.forEach { token ->
                    row {
                        // Underscores become spaces and each word's first letter is titlecased,
                        // e.g. "api_key" gives "Api Key:" and "github_PAT" gives "Github PAT:".
                        label("${token.replace("_", " ").split(" ").joinToString(" ") { word ->
                            word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                        }}:") {
                            gaps { small { top() } }
                            // Shared width group so all token labels line up and the fields start
                            // in one column.
                            widthGroup("tokenLabels")
                        }
                        passwordField().apply {
                            gaps { medium { left() }; small { top() } }
                            horizontalAlignFill()
                            applyToComponent {
                                text = tokenValues[token] ?: ""
                                columns = 30
                                toolTipText = "Enter value for token: $token"
                            }
                            onChanged { field ->
                                tokenValues[token] = String(field.password)
                            }
                            // Inside apply, `component` is the cell's password field, not this
                            // class's cached panel; the map lets refreshTokens and reset rewrite
                            // field texts later.
                            tokenFields[token] = component
                        }
                    }
                }
            }
        }
    }

    /**
     * Calling refreshTokens here would clear tokenValues and throw away the user's pending edits.
     */
    override fun isModified(): Boolean {
        val settings = CopilotApplicationSettings.settings()

        // IMPORTANT: Do NOT call refreshTokens() here! This should only check for changes.
        // Check token changes
        specialTokens.forEach { token ->
            val initialValue = initialTokenValues[token] ?: ""
            val currentValue = tokenValues[token] ?: ""
            if (initialValue != currentValue) {
                return true
            }
        }

        // Check MCP Registry URL changes
        return (mcpRegistryUrl != settings.mcpRegistryUrl)
    }

    override fun apply() {
        val settings = CopilotApplicationSettings.settings()
        
        // Save MCP Registry URL
        settings.mcpRegistryUrl = mcpRegistryUrl
        
        // Store non-empty token values, remove empty ones
        for ((token, value) in tokenValues) {
            if (value.isNotEmpty()) {
                configurationService.storeTokenCredential(token, value)
            } else {
                configurationService.removeTokenCredential(token)
            }
        }
        
        // Update initial values after successful apply
        initialTokenValues.clear()
        initialTokenValues.putAll(tokenValues)
        
        // Refresh code vision for any open mcp.json files
        refreshMcpJsonCodeVision()

        // Apply general application settings
        try {
            GeneralConfigurable().apply()
        } catch (e: ConfigurationException) {
            throw e
        }
    }
    
    /**
     * Invalidate code vision for open mcp.json files.
     */
    private fun refreshMcpJsonCodeVision() {
        // Get current project using ProjectUtils
        val currentProject = ProjectUtils.getBestProject()
        
        val fileEditorManager = FileEditorManager.getInstance(currentProject)
        val openFiles = fileEditorManager.openFiles
        
        openFiles.forEach { virtualFile ->
            if (virtualFile.name == "mcp.json") {
                // Get the editor for this file
                val editors = fileEditorManager.getEditors(virtualFile)
                editors.forEach { fileEditor ->
                    if (fileEditor is TextEditor) {
                        val editor = fileEditor.editor
                        // Invalidate code vision signal
                        val codeVisionHost = currentProject.service<CodeVisionHost>()
                        // Fired per editor so the code vision lenses recompute after the stored
                        // values change.
                        codeVisionHost.invalidateProviderSignal.fire(
                            CodeVisionHost.LensInvalidateSignal(editor)
                        )
                    }
                }
            }
        }
    }

    /**
     * The registry-only flags change only when a stored access mode exists. Otherwise they keep
     * their previous values, which start as false and "".
     */
    override fun reset() {
        // Load the stored registry access mode, if any
        McpRegistryService.getInstance().getStoredRegistryAccessMode()?.let { mode ->
            isRegistryOnlyMode = mode.isRegistryOnly
            enforcedRegistryUrl = mode.enforcedRegistryUrl
        }
        
        // Restore original token values on reset
        tokenFields.forEach { (token, field) ->
            field.text = initialTokenValues[token] ?: ""
        }
        
        // Reset MCP Registry URL
        val settings = CopilotApplicationSettings.settings()
        mcpRegistryUrl = settings.mcpRegistryUrl
        
        // Invalidate component so it gets recreated with fresh data
        component = null
        
        // Now start the token refresh in background (which will update UI on EDT)
        refreshTokens()
    }
}
