/*
 * Shows one registry server's description and installation options, with a pretty-printed JSON
 * preview of the chosen option's config, and on Install passes that option to onInstall. The
 * options are computed once, when the dialog is built. A combo box is created only when there are
 * two or more options. Otherwise getSelectedInstallationOption falls back to the first option, and
 * isInitialized checks guard both lateinit fields. The top panel is built before the configuration
 * panel, so the first preview already reflects the combo box's default selection.
 */
package com.github.cyvotia.mcp.registry.dialog

import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryServerDetail
import com.github.cyvotia.mcp.registry.service.InstallationOption
import com.github.cyvotia.mcp.registry.service.McpRegistryService
import com.google.gson.GsonBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import javax.swing.Action
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel

/**
 * Dialog that shows detailed information about an MCP server and installation options
 */
class McpServerDetailsDialog(
    private val project: Project?,
    private val serverDetail: McpRegistryServerDetail,
    private val onInstall: ((InstallationOption) -> Unit)? = null
) : DialogWrapper(project) {

    private val registryService = McpRegistryService.getInstance()
    /**
     * Fixed for the dialog's lifetime; the combo box, the preview and the Install button all read
     * this one list.
     */
    private val installationOptions = registryService.getAllInstallationOptions(serverDetail)

    /**
     * Assigned only when there are two or more options, so reads must check isInitialized first.
     */
    private lateinit var optionsComboBox: ComboBox<InstallationOption>
    private lateinit var configurationTextArea: JBTextArea

    init {
        title = "MCP Server Details - ${serverDetail.name}"
        setSize(700, 500)
        // init() builds the panels through createCenterPanel, so the property initializers above
        // must already have run, which their declaration order ensures.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())
        panel.border = JBUI.Borders.empty(20)

        // Header with server info
        val headerPanel = createTopPanel()
        // Added before the configuration panel is created, so the combo box exists when the first
        // preview is computed.
        panel.add(headerPanel, BorderLayout.NORTH)

        // Configuration panel
        val configPanel = createConfigurationPanel()
        panel.add(configPanel, BorderLayout.CENTER)

        return panel
    }

    private fun createTopPanel(): JPanel {
        val panel = JPanel()
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)

        // Description (escaped, since it comes from the registry and is shown as HTML)
        val descriptionLabel = JBLabel("<html>${StringUtil.escapeXmlEntities("${serverDetail.description}")}</html>")
        descriptionLabel.alignmentX = JComponent.LEFT_ALIGNMENT
        panel.add(descriptionLabel)
        panel.add(Box.createVerticalStrut(15))

        // Installation options selector
        if (installationOptions.size > 1) {
            // Reached only with two or more options; with one or none, a plain label shows the
            // method instead.
            val optionsLabel = JBLabel("Installation Options:")
            optionsLabel.alignmentX = JComponent.LEFT_ALIGNMENT
            panel.add(optionsLabel)
            panel.add(Box.createVerticalStrut(5))

            optionsComboBox = ComboBox(installationOptions.toTypedArray())
            optionsComboBox.renderer = InstallationOptionRenderer()
            optionsComboBox.alignmentX = JComponent.LEFT_ALIGNMENT
            // Unbounded width but fixed height, so BoxLayout can stretch the combo box across the
            // panel without making it taller.
            optionsComboBox.maximumSize = Dimension(Int.MAX_VALUE, optionsComboBox.preferredSize.height)

            // Select default option if available
            val defaultIndex = installationOptions.indexOfFirst { it.isDefault }
            // With no default option, the combo box keeps the first item its model selected, so
            // index 0 is shown.
            if (defaultIndex >= 0) {
                // Set before the listener is attached, so this selection does not trigger a
                // preview refresh; createConfigurationPanel produces the first preview instead.
                optionsComboBox.selectedIndex = defaultIndex
            }

            // Each new selection rebuilds the preview text from the chosen option.
            optionsComboBox.addActionListener {
                updateConfigurationPreview()
            }

            panel.add(optionsComboBox)
            panel.add(Box.createVerticalStrut(15))
        } else {
            // With an empty list this reads "Installation Method: Unknown", and the preview shows
            // "No configuration available".
            val singleOptionLabel = JBLabel("Installation Method: ${installationOptions.firstOrNull()?.displayName ?: "Unknown"}")
            singleOptionLabel.alignmentX = JComponent.LEFT_ALIGNMENT
            panel.add(singleOptionLabel)
            panel.add(Box.createVerticalStrut(15))
        }

        return panel
    }

    private fun createConfigurationPanel(): JPanel {
        val panel = JPanel(BorderLayout())

        val configLabel = JBLabel("Configuration Preview:")
        panel.add(configLabel, BorderLayout.NORTH)

        configurationTextArea = JBTextArea()
        configurationTextArea.isEditable = false
        configurationTextArea.font = Font("Monospaced", Font.PLAIN, 12)
        configurationTextArea.background = JBColor.background()
        configurationTextArea.border = JBUI.Borders.empty(10)

        val scrollPane = JBScrollPane(configurationTextArea)
        scrollPane.preferredSize = Dimension(600, 300)
        scrollPane.border = JBUI.Borders.compound(
            JBUI.Borders.empty(5, 0, 0, 0),
            JBUI.Borders.customLine(JBColor.border())
        )

        panel.add(scrollPane, BorderLayout.CENTER)

        // Update initial preview
        updateConfigurationPreview()

        return panel
    }

    private fun updateConfigurationPreview() {
        // Returns early if called before createConfigurationPanel has created the text area.
        if (!::configurationTextArea.isInitialized) return

        val selectedOption = getSelectedInstallationOption()
        if (selectedOption != null) {
            val gson = GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create()

            val formattedJson = gson.toJson(selectedOption.config)
            configurationTextArea.text = formattedJson
        } else {
            configurationTextArea.text = "No configuration available"
        }

        // Moves the caret to the start so the scroll pane shows the top of the new text rather
        // than the end.
        configurationTextArea.caretPosition = 0
    }

    private fun getSelectedInstallationOption(): InstallationOption? {
        // With 3 options this returns the combo box selection; with 1 it returns that option; with
        // 0 it returns null.
        return if (installationOptions.size > 1 && ::optionsComboBox.isInitialized) {
            optionsComboBox.selectedItem as? InstallationOption
        } else {
            installationOptions.firstOrNull()
        }
    }

    override fun createActions(): Array<Action> {
        // Close is added first, then Install, which sets the button order.
        val actions = mutableListOf<Action>()

        // Close button
        cancelAction.putValue(Action.NAME, "Close")
        actions.add(cancelAction)

        // Install button (if callback provided and installation option available)
        if (onInstall != null && installationOptions.isNotEmpty()) {
            // The OK action becomes Install only when there is a callback and something to
            // install; otherwise the dialog offers just Close.
            okAction.putValue(Action.NAME, "Install")
            actions.add(okAction)
        }

        return actions.toTypedArray()
    }

    override fun doOKAction() {
        // When no option resolves, the callback is skipped, but the dialog still closes with OK.
        if (onInstall != null && installationOptions.isNotEmpty()) {
            val selectedOption = getSelectedInstallationOption()
            selectedOption?.let { onInstall.invoke(it) }
        }
        super.doOKAction()
    }

    /**
     * Custom renderer for installation options in the combo box
     */
    private class InstallationOptionRenderer : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(
            list: JList<*>?,
            value: Any?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): java.awt.Component {
            // The base call sets colors and a default text from the value; the lines below then
            // replace the text and tooltip.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)

            // A null value, as with an empty selection, keeps the default text set by the base
            // call.
            if (value is InstallationOption) {
                text = value.displayName
                toolTipText = value.description
            }

            return this
        }
    }
}
