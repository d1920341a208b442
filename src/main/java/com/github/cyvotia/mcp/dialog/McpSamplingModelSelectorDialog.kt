/*
 * Shows a modal checklist for choosing which models a sampling server, or the "Global" default,
 * may use, and returns the chosen model families. createCenterPanel, run from init(), merges
 * agent-panel Copilot and BYOK models into one checkbox per model family and ticks those already
 * allowed by the stored configuration. It fills checkBoxes and modelFamilyMap, which the search
 * filter, the select-all header and selectedModelNames all read afterwards. The companion entry
 * point opens the dialog and, only when Save is pressed, writes the selected families back through
 * McpSamplingConfigurationService.
 */
package com.github.cyvotia.mcp.dialog

import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getCopilotModelsByScope
import com.github.cyvotia.mcp.service.McpSamplingConfigurationService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.event.DocumentEvent

class McpSamplingModelSelectorDialog(
    private val project: Project?,
    private val serverName: String,
    private val samplingService: McpSamplingConfigurationService = McpSamplingConfigurationService.getInstance(),
    private val modelService: CopilotModelService = CopilotModelService(),
    private val byokModelService: BYOKModelService = BYOKModelService(),
) : DialogWrapper(project) {
    private lateinit var content: JPanel
    private val checkBoxes = mutableListOf<JBCheckBox>()
    /**
     * Maps each checkbox label back to its model family; if two models share a label, the family
     * written last wins.
     */
    private val modelFamilyMap = mutableMapOf<String, String>()
    private lateinit var selectAllCheckBox: JBCheckBox
    private lateinit var searchField: SearchTextField

    init {
        title = if (serverName == "Global") "Select default model for Sampling" else "Select models for $serverName"
        setOKButtonText("Save")
        // init() is what calls createCenterPanel, so the title and button text are set before the
        // UI and the lateinit fields exist.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())
        val copilotModels =
            modelService.getCopilotModelsByScope(ModelScope.AGENT_PANEL.toString())
        // A failure in the BYOK lookup falls back to an empty list, so the Copilot models still
        // appear.
        val byokModels = try {
            byokModelService.getBYOKRegisteredCopilotModels()
                .filter { it.scopes.contains(ModelScope.AGENT_PANEL.toString()) }
        } catch (e: Exception) {
            emptyList()
        }
        // distinctBy keeps the first model for each family, and Copilot models come first, so a
        // BYOK model sharing a Copilot family is dropped; the list is then ordered by family.
        val availableModels = (copilotModels + byokModels).distinctBy { it.modelFamily }.sortedBy { it.modelFamily }
        val existing: Set<String> = if (serverName == "Global") {
            samplingService.getGlobalSamplingConfig().allowedModels!!.toSet()
        } else {
            // A null list of allowed models for the server becomes an empty set, so no box starts
            // ticked.
            samplingService.getEffectiveSamplingConfig(serverName).allowedModels?.toSet()?.ifEmpty { emptySet() }
                ?: emptySet()
        }
        val availableModelFamilies = availableModels.map { it.modelFamily }.toSet()
        val availableModelNames = availableModels.map { it.modelName }.toSet()
        // Stored entries may be families or display names; an entry "x" ticks a model whose family
        // or name is "x".
        val selectedFromExisting =
            existing.intersect(availableModelFamilies) + existing.intersect(availableModelNames)

        // Top: Search on its own row
        val top = JPanel(GridBagLayout()).apply {
            border = JBUI.Borders.empty(JBUI.scale(8), JBUI.scale(8), JBUI.scale(4), JBUI.scale(8))
        }
        selectAllCheckBox = JBCheckBox()
        searchField = SearchTextField().apply {
            textEditor.emptyText.text = "Search models"
            // The search field takes the height of a plain checkbox so that it lines up with the
            // rows below.
            val cbHeight = JBCheckBox().preferredSize.height
            minimumSize = Dimension(JBUI.scale(120), cbHeight)
            preferredSize = Dimension(JBUI.scale(200), cbHeight)
            maximumSize = Dimension(Int.MAX_VALUE, cbHeight)
            addDocumentListener(object : DocumentAdapter() {
                override fun textChanged(e: DocumentEvent) {
                    filterCheckBoxes(text)
                }
            })
        }
        val c = GridBagConstraints().apply {
            gridx = 0; gridy = 0; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL
            insets = JBUI.insets(0, 0, JBUI.scale(8), 0)
        }
        top.add(searchField, c)
        panel.add(top, BorderLayout.NORTH)

        // Center: Models list
        val modelsPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.empty(0, 8, 8, 8)
            alignmentX = Component.LEFT_ALIGNMENT
        }

        // All Models small selector under search, above the list
        val headerRow = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(0), JBUI.scale(0))).apply {
            // left-aligned checkbox with label that may include an HTML-styled count
            selectAllCheckBox.addActionListener {
                val select = selectAllCheckBox.isSelected
                // This sets every box, including those the search has hidden.
                checkBoxes.forEach { it.isSelected = select }
                updateSelectAllState()
            }
            add(selectAllCheckBox)
            alignmentX = Component.LEFT_ALIGNMENT
        }
        modelsPanel.add(headerRow)

        // Scrollable list (each category/row is a checkbox)
        content = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.emptyLeft(JBUI.scale(16))
            alignmentX = Component.LEFT_ALIGNMENT
        }
        if (availableModels.isEmpty()) {
            val empty = JLabel("No models available to select.")
            empty.alignmentX = Component.LEFT_ALIGNMENT
            content.add(empty)
        } else {
            availableModels.forEach { model ->
                val modelFamily = model.modelFamily
                val modelName = model.modelName
                val label = buildString {
                    append(modelName)
                    // A model named "m1" with provider "p" gets the label "m1  (p)"; without a
                    // provider the label is just "m1".
                    model.providerName?.let { append("  ").append("(").append(it).append(")") }
                }
                modelFamilyMap[label] = modelFamily
                val isSelected = selectedFromExisting.contains(modelFamily) || selectedFromExisting.contains(modelName)
                val cb = JBCheckBox(label, isSelected).apply {
                    alignmentX = Component.LEFT_ALIGNMENT
                    addActionListener { updateSelectAllState() }
                }
                content.add(cb)
                checkBoxes.add(cb)
            }
        }
        modelsPanel.add(content)

        val contentTop = JPanel(BorderLayout()).apply { add(modelsPanel, BorderLayout.NORTH) }
        val scrollPane = JBScrollPane(contentTop).apply {
            preferredSize = Dimension(JBUI.scale(420), JBUI.scale(300))
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }
        panel.add(scrollPane, BorderLayout.CENTER)

        // initialize Select All state
        updateSelectAllState()

        return panel
    }

    /**
     * Labels are mapped back to families, so a model that was preselected by its name is saved
     * under its family.
     */
    fun selectedModelNames(): List<String> = checkBoxes.filter { it.isSelected }.map { modelFamilyMap[it.text]!! }

    private fun filterCheckBoxes(query: String?) {
        // A null or blank query makes every row visible; otherwise the match is a case-insensitive
        // substring test on the full label, including the provider.
        val q = query?.trim()?.lowercase() ?: ""
        checkBoxes.forEach { cb ->
            cb.isVisible = if (q.isEmpty()) true else cb.text.lowercase().contains(q)
        }
        // Swing needs a revalidate and repaint after visibility changes so that the layout closes
        // the gaps left by hidden rows.
        content.revalidate()
        content.repaint()
        updateSelectAllState()
    }

    private fun updateSelectAllState() {
        // Returns early if this runs before createCenterPanel has assigned the select-all
        // checkbox.
        if (!::selectAllCheckBox.isInitialized) return
        // The counts cover all boxes, visible or not, so filtering does not change the
        // "(selected/total)" figure.
        val selected = checkBoxes.count { it.isSelected }
        val total = checkBoxes.size
        selectAllCheckBox.text = "<html>All Models <span style='color:gray;'>($selected/$total)</span></html>"
        // With 3 of 3 selected the header is checked; with 2 of 3 it is cleared; with no models it
        // is cleared and disabled.
        selectAllCheckBox.isSelected = total > 0 && selected == total
        selectAllCheckBox.isEnabled = total > 0
    }

    companion object {
        @JvmStatic
        fun openSamplingModelSelector(serverName: String, project: Project? = null) {
            // Without a project, the first open project is used, and the dialog gets a null
            // project if none is open.
            val targetProject = project ?: ProjectManager.getInstance().openProjects.firstOrNull()
            val dialog = McpSamplingModelSelectorDialog(targetProject, serverName)
            if (dialog.showAndGet()) {
                val selected = dialog.selectedModelNames()
                val service = McpSamplingConfigurationService.getInstance()
                val current = service.getSamplingConfig(serverName)
                // Any other settings in the server's own config are kept and only allowedModels is
                // replaced; with no stored config, a fresh SamplingConfig is used.
                val config = current ?: McpSamplingConfigurationService.SamplingConfig()
                val newConfig = config.copy(allowedModels = selected)
                service.setSamplingConfig(serverName, newConfig)
            }
        }
    }
}
