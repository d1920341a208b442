package com.github.cyvotia.mcp.dialog

import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.service.McpSamplingConfigurationService
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

/**
 * Dialog for managing auto-approval policies of MCP sampling requests.
 *
 * Displays a list of all configured MCP servers with three-state dropdowns:
 * - "Auto Approve" — sets alwaysAllow=true
 * - "Auto Deny" — sets alwaysDeny=true
 * - "Ask every time" — clears both flags
 *
 * Servers with no explicit configuration default to "Ask every time".
 */
class McpSamplingAutoApproveDialog(project: Project?) : DialogWrapper(project) {

    private val samplingService = McpSamplingConfigurationService.getInstance()
    private val configService = McpConfigurationService.getInstance()

    /** Each tracked server: its name and its combo-box reference for reading on OK. */
    private val policySelectors = mutableMapOf<String, JComboBox<Policy>>()

    enum class Policy(val display: String) {
        AUTO_APPROVE("Auto Approve"),
        AUTO_DENY("Auto Deny"),
        ASK("Ask every time");
        // The combo box renders items via toString, so this text is what the user sees.
        override fun toString(): String = display
    }

    init {
        title = "Auto Approve for Sampling"
        setOKButtonText("Save")
        // DialogWrapper's init() calls createCenterPanel(), so the services and policySelectors
        // must be declared above this block to be initialized in time.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val root = JPanel(BorderLayout())
        val listPanel = JPanel(GridBagLayout())
        listPanel.border = JBUI.Borders.empty(8, 8, 8, 8)

        val serverNames = loadServerNames()
        if (serverNames.isEmpty()) {
            val label = JLabel("No MCP servers configured. Add servers in mcp.json first.")
            val c = GridBagConstraints()
            c.gridx = 0; c.gridy = 0; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL
            listPanel.add(label, c)
        } else {
            serverNames.forEachIndexed { idx, name ->
                val label = JLabel("$name:")
                val c1 = GridBagConstraints()
                c1.gridx = 0; c1.gridy = idx; c1.weightx = 0.3; c1.anchor = GridBagConstraints.WEST
                c1.insets = JBUI.insets(2, 0, 2, 8)
                listPanel.add(label, c1)

                val combo = JComboBox(Policy.values())
                combo.selectedItem = derivePolicy(name)
                val c2 = GridBagConstraints()
                c2.gridx = 1; c2.gridy = idx; c2.weightx = 0.7
                c2.fill = GridBagConstraints.HORIZONTAL; c2.insets = JBUI.insets(2, 0, 2, 0)
                listPanel.add(combo, c2)

                policySelectors[name] = combo
            }
        }

        // Placing the list at NORTH keeps rows packed at the top instead of stretched to fill the
        // viewport.
        val scrollPane = JBScrollPane(JPanel(BorderLayout()).apply {
            add(listPanel, BorderLayout.NORTH)
        })
        scrollPane.preferredSize = Dimension(JBUI.scale(480), JBUI.scale(320))
        scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        root.add(scrollPane, BorderLayout.CENTER)
        return root
    }

    /**
     * Loads the currently configured MCP server names from the mcp.json configuration.
     * Returns an empty list if the configuration is unavailable or cannot be parsed.
     */
    private fun loadServerNames(): List<String> {
        return try {
            val content = configService.getConfigurationContent()
            if (!content.valid || content.content.isBlank()) return emptyList()

            val gson = Gson()
            val json = gson.fromJson(content.content, JsonObject::class.java)
            // A missing "servers" key gives no rows. A non-object value throws and is caught
            // below.
            val serversObj = json.getAsJsonObject("servers") ?: return emptyList()
            // Only the keys are used, sorted so rows appear in a stable alphabetical order.
            serversObj.entrySet().map { it.key }.sorted()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Derives the initial policy for a server from its existing sampling configuration.
     */
    private fun derivePolicy(serverName: String): Policy {
        val config = samplingService.getSamplingConfig(serverName)
        return when {
            // alwaysAllow is checked first, so a config with both flags set shows as Auto Approve.
            config?.alwaysAllow == true -> Policy.AUTO_APPROVE
            config?.alwaysDeny == true -> Policy.AUTO_DENY
            else -> Policy.ASK
        }
    }

    override fun doOKAction() {
        // Saving happens before super.doOKAction() closes the dialog. Every listed server is
        // rewritten, including ones whose selection did not change.
        savePolicies()
        super.doOKAction()
    }

    /**
     * Persists each selected policy to the sampling configuration service.
     * Preserves other configuration fields (allowedModels, allowedDuringChat, allowedOutsideChat).
     */
    private fun savePolicies() {
        policySelectors.forEach { (serverName, combo) ->
            val policy = combo.selectedItem as? Policy ?: return@forEach
            // The config is read again at save time so allowedModels and the chat flags are
            // carried over. A server with no config saves them as null.
            val existing = samplingService.getSamplingConfig(serverName)
            val allowedModels = existing?.allowedModels
            val allowedDuringChat = existing?.allowedDuringChat
            val allowedOutsideChat = existing?.allowedOutsideChat
            // Each policy maps to at most one true flag, so saving never writes both alwaysAllow
            // and alwaysDeny as true.
            val (alwaysAllow, alwaysDeny) = when (policy) {
                Policy.AUTO_APPROVE -> true to false
                Policy.AUTO_DENY -> false to true
                Policy.ASK -> false to false
            }
            samplingService.setSamplingConfig(
                serverName,
                McpSamplingConfigurationService.SamplingConfig(
                    allowedModels = allowedModels,
                    allowedDuringChat = allowedDuringChat,
                    allowedOutsideChat = allowedOutsideChat,
                    alwaysAllow = alwaysAllow,
                    alwaysDeny = alwaysDeny
                )
            )
        }
    }
}
