/*
 * Shows a Swing form with one labeled text field per URI template variable, a live italic preview
 * of the expanded URI, and Cancel and Apply buttons. Each key release in a field re-checks the
 * required fields to enable Apply, rebuilds the preview and hides any error. Apply expands the
 * template with the trimmed, non-empty values, then sends a read-resource command to the named
 * server on a pooled thread. Back on the Swing thread it either hands the values to
 * onVariablesFilled or inserts an error strip under the preview. Whenever the error strip toggles
 * or the content height changes, onContentHeightChanged is invoked later so a host can resize
 * using getPreferredTotalHeight.
 */
package com.github.cyvotia.context

import com.github.cyvotia.context.utils.KeyboardNavigator
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.mcp.agent.rpc.command.McpReadResourceCommand
import com.github.cyvotia.style.Style
import com.github.cyvotia.util.UriTemplateUtils
import com.intellij.collaboration.ui.CollaborationToolsUIUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Toolkit
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.math.min
import kotlinx.coroutines.runBlocking

/**
 * Component for collecting user input for template variables.
 * Displays a form with input fields for each variable defined in the URI template.
 */
class TemplateVariableInputComponent(
    private val project: Project,
    private val templateName: String,
    private val variables: List<TemplateVariableDescriptor>,
    private val templateUri: String,
    private val serverName: String,
    private val onVariablesFilled: (Map<String, String>) -> Unit,
    private val onCancel: () -> Unit,
    private val onBackToResourceList: () -> Unit = {},
    private val onContentHeightChanged: () -> Unit = {}
) : JPanel(BorderLayout()) {
    
    // Parsed once and reused by both the live preview expansion and the expansion done on Apply.
    private val templateInfo = UriTemplateUtils.parse(templateUri)
    // Built with associateBy, so if two descriptors share a name, the later one wins.
    private val variableMetadata = variables.associateBy { it.name }
    
    // Filled by createVariableRow during setupUI in variable order, keyed by name. Validation,
    // value collection and focus order all read from it, so a duplicate name leaves only the last
    // field registered.
    private val variableTextFields = mutableMapOf<String, JBTextField>()
    // Upper bound in pixels on the content panel's preferred height, both for the initial estimate
    // and when the error strip is added.
    private val maxContentHeight = 300
    private val contentPanel = JPanel()
    private val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT))
    private val previewLabel = JBLabel()
    private val errorLabel = JBLabel()
    private val errorWrapper = JPanel(BorderLayout())
    // Holds -1 until setupUI runs. After that it is the content height without the error strip,
    // which updateContentPanelPreferredHeight grows by errorWrapperHeight while an error is shown.
    private var baseContentHeight = -1
    // Fixed height of the error strip. It is also added into getPreferredTotalHeight while the
    // error is visible.
    private val errorWrapperHeight = 28
    
    private val cancelButton = JButton("Cancel")
    private val applyButton = JButton("Apply")
    
    // setupUI must run first, because it creates the text fields that focus traversal and the
    // preview read.
    init {
        setupUI()
        setupEventHandlers()
        setupFocusTraversal()
        updatePreviewText()
    }
    
    private fun setupUI() {
        border = JBUI.Borders.empty(12)
        
        contentPanel.layout = BoxLayout(contentPanel, BoxLayout.Y_AXIS)
        contentPanel.border = JBUI.Borders.emptyBottom(16)

        contentPanel.maximumSize = Dimension(Int.MAX_VALUE, maxContentHeight)
        // Rough estimate of 40 px plus 45 px per row. For example, 3 variables give 175 px, while
        // 7 give 355 px, which the next line caps at 300.
        val estimatedHeight = 40 + variables.size * 45
        baseContentHeight = min(maxContentHeight, estimatedHeight)
        contentPanel.preferredSize = Dimension(350, baseContentHeight)
        
        // Preview label - displays expanded template URI above the error so the layout stays tidy
        previewLabel.foreground = JBUI.CurrentTheme.Label.disabledForeground()
        previewLabel.font = previewLabel.font.deriveFont(Font.ITALIC)
        previewLabel.border = JBUI.Borders.emptyBottom(8)
        previewLabel.alignmentX = Component.LEFT_ALIGNMENT
        previewLabel.setAllowAutoWrapping(true)
        previewLabel.maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
        contentPanel.add(previewLabel)
        
        // Configure error label styling once
        errorLabel.foreground = Color.BLACK
        errorLabel.font = errorLabel.font.deriveFont(Font.PLAIN)
        errorLabel.icon = AllIcons.General.Error
        errorLabel.iconTextGap = 8
        errorLabel.border = JBUI.Borders.empty(4, 8, 4, 12)
        errorLabel.isOpaque = true
        errorLabel.background = Style.Colors.errorBackground

        // We'll insert the error into the contentPanel only when needed so it appears
        // visually below the preview label and above the variable inputs.
        errorWrapper.isOpaque = false
        errorWrapper.add(errorLabel, BorderLayout.CENTER)
        // The label starts hidden and its wrapper is not yet in contentPanel. setErrorVisible
        // inserts or removes the wrapper on demand.
        errorLabel.isVisible = false
        errorWrapper.preferredSize = Dimension(350, errorWrapperHeight)
        errorWrapper.minimumSize = Dimension(350, errorWrapperHeight)
        errorWrapper.maximumSize = Dimension(Int.MAX_VALUE, errorWrapperHeight)
        errorWrapper.alignmentX = Component.LEFT_ALIGNMENT
        
        // Calculate uniform label width
        val labelWidth = computeLabelWidth()
        
        // Rows are added after the preview label, so the preview sits at index 0 and an inserted
        // error strip lands at index 1, above every row.
        variables.forEach { variable ->
            val variableRow = createVariableRow(variable, labelWidth)
            contentPanel.add(variableRow)
        }
        
        val contentWrapper = JPanel(BorderLayout())
        contentWrapper.add(contentPanel, BorderLayout.CENTER)

        add(contentWrapper, BorderLayout.CENTER)
        
        // Set up buttons with default button styling
        applyButton.isEnabled = false
        // Apply stays disabled until the first key release in a field calls
        // updateApplyButtonState.
        CollaborationToolsUIUtil.defaultButton(applyButton)
        buttonPanel.add(cancelButton)
        buttonPanel.add(applyButton)
        add(buttonPanel, BorderLayout.SOUTH)
        
    }
    
    /**
     * Computes the uniform width for variable labels based on actual text rendering.
     * Uses FontMetrics to measure all label texts accurately.
     */
    private fun computeLabelWidth(): Int {
        // With no variables there is nothing to measure, so a fixed 80 px scaled for the display
        // is used.
        if (variables.isEmpty()) return JBUI.scale(80)
        
        var maxWidth = 0
        // Measures with a fresh JBLabel's default font. The plain text measured here, such as
        // "name: *", stands in for the HTML text the row labels actually render.
        val font = JBLabel().font
        val metrics = getFontMetrics(font)
        
        variables.forEach { variable ->
            val labelText = if (variable.required) "${variable.name}: *" else "${variable.name}:"
            val width = metrics.stringWidth(labelText)
            if (width > maxWidth) {
                maxWidth = width
            }
        }
        
        // For example, if the widest text measures 62 px, every label gets 62 px plus 10 scaled
        // pixels.
        return maxWidth + JBUI.scale(10) // Add padding
    }
    
    private fun createVariableRow(variable: TemplateVariableDescriptor, labelWidth: Int): JPanel {
        val rowPanel = JPanel(BorderLayout())
        rowPanel.border = JBUI.Borders.empty(5, 0, 5, 0)
        rowPanel.alignmentX = Component.LEFT_ALIGNMENT
        rowPanel.preferredSize = Dimension(350, 45)
        rowPanel.minimumSize = Dimension(350, 45)
        rowPanel.maximumSize = Dimension(Int.MAX_VALUE, 45)
        
        // A required label renders as HTML with a red asterisk. An optional label stays plain text
        // and is greyed a few lines below.
        val labelText = if (variable.required) {
            "<html>${variable.name}: <span style='color: red;'>*</span></html>"
        } else {
            "${variable.name}:"
        }
        
        val variableLabel = JBLabel(labelText)
        variableLabel.border = JBUI.Borders.emptyRight(8)
        // Set uniform width for all labels
        variableLabel.preferredSize = Dimension(labelWidth, JBUI.scale(35))
        variableLabel.minimumSize = Dimension(labelWidth, JBUI.scale(35))
        variableLabel.maximumSize = Dimension(labelWidth, JBUI.scale(35))
        
        if (!variable.required) {
            variableLabel.foreground = JBUI.CurrentTheme.Label.disabledForeground()
        }
        rowPanel.add(variableLabel, BorderLayout.WEST)
        
        val textField = JBTextField()
        textField.preferredSize = Dimension(250, 35)
        textField.minimumSize = Dimension(200, 35)
        textField.maximumSize = Dimension(Int.MAX_VALUE, 35)
        
        if (!variable.required) {
            textField.emptyText.text = "Optional"
        }
        
        // Registering the field by name is what lets areAllVariablesFilled, collectVariableValues
        // and setupFocusTraversal find it.
        variableTextFields[variable.name] = textField
        
        // keyReleased fires after the field's text has changed, so the checks below see the new
        // value. Enter applies only when every required field is filled, and handleApply checks
        // this again.
        textField.addKeyListener(object : KeyAdapter() {
            override fun keyReleased(e: KeyEvent) {
                updateApplyButtonState()
                updatePreviewText()
                if (e.keyCode == KeyEvent.VK_ENTER && areAllVariablesFilled()) {
                    handleApply()
                }
            }
        })
        
        rowPanel.add(textField, BorderLayout.CENTER)
        
        return rowPanel
    }
    
    /**
     * Returns preferred total height for this component based on content.
     */
    fun getPreferredTotalHeight(): Int {
        // Fixed allowance for the buttons and padding, not measured.
        val baseHeight = 144 // buttons + paddings

        // Dynamically compute heights for the preview and error labels where possible
        val previewHeight = previewLabel.preferredSize.height.takeIf { it > 0 } ?: 40
        val errorHeight = if (errorLabel.isVisible) errorWrapperHeight else 0

        // Worked example: a 40 px preview, no error and 3 variables give 40 + 135 = 175, plus 144
        // makes 319. The result is then clamped between 200 and 70% of the screen height.
        val contentHeight = previewHeight + errorHeight + (variables.size * 45)
        val totalHeight = baseHeight + contentHeight
        
        val maxHeight = (Toolkit.getDefaultToolkit().screenSize.height * 0.7).toInt()
        return totalHeight.coerceIn(200, maxHeight)
    }
    
    private fun setupEventHandlers() {
        cancelButton.addActionListener { onCancel() }
        applyButton.addActionListener { handleApply() }
    }
    
    // Tab order is the text fields in variable order, then Apply, then Cancel.
    private fun setupFocusTraversal() {
        val focusableComponents = mutableListOf<JComponent>()
        
        variables.forEach { variable ->
            variableTextFields[variable.name]?.let { focusableComponents.add(it) }
        }
        
        focusableComponents.add(applyButton)
        focusableComponents.add(cancelButton)
        
        KeyboardNavigator.setupFocusTraversal(this, focusableComponents)
    }
    
    private fun updateApplyButtonState() {
        applyButton.isEnabled = areAllVariablesFilled()
    }
    
    private fun areAllVariablesFilled(): Boolean {
        // With no fields the result is true, because all over an empty map holds.
        return variableTextFields.all { (name, field) ->
            val metadata = variableMetadata[name]
            // This is true when the metadata is missing or required is true. So a field counts as
            // optional only when its descriptor explicitly says required is false.
            if (metadata?.required != false) {
                field.text.isNotBlank()
            } else {
                true
            }
        }
    }
    
    private fun updatePreviewText() {
        val previewUri = buildPreviewUri()
        previewLabel.text = formatPreviewHtml(previewUri)
        // Every edit, and the initial call from init, hides any earlier validation error, since it
        // may no longer apply.
        setErrorVisible(false)
    }
    
    private fun buildPreviewUri(): String {
        val values = collectVariableValues()
        // preserveUnresolved keeps unfilled variables visible in the preview. The expansion in
        // handleApply uses the default instead.
        return UriTemplateUtils.expand(templateUri, templateInfo, values, preserveUnresolved = true)
    }

    private fun formatPreviewHtml(uri: String): String {
        // Escape HTML to avoid rendering issues and ensure long continuous strings wrap
        val escaped = escapeHtml(uri)
        // The CSS lets a long URI with no spaces break anywhere, so it wraps inside the label
        // instead of widening the dialog.
        return "<html><body style='margin:0; width:100%; white-space: normal; word-break: break-all; overflow-wrap: anywhere;'>Template: $escaped</body></html>"
    }

    // Replaces the five HTML-significant characters so that URI text is never read as markup. For
    // example, a<b&c becomes a&lt;b&amp;c.
    private fun escapeHtml(text: String): String {
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '&' -> sb.append("&amp;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&#39;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    private fun notifyContentHeightChanged() {
        // Deferred so the host resizes after this revalidation pass has been queued, not in the
        // middle of it.
        SwingUtilities.invokeLater {
            onContentHeightChanged()
        }
    }

    private fun setErrorVisible(visible: Boolean, message: String = "") {
        // When hiding, the default empty message clears the old text.
        errorLabel.text = message
        // A non-null parent means the wrapper is currently inside contentPanel, the only container
        // it is ever added to.
        val alreadyRendered = errorWrapper.parent != null
        if (visible && !alreadyRendered) {
            // Insert error immediately after preview label to keep it visually above variable inputs
            val previewIndex = contentPanel.components.indexOf(previewLabel)
            // If the preview label is not found, the strip is appended at the end instead.
            val insertIndex = if (previewIndex >= 0) previewIndex + 1 else contentPanel.componentCount
            contentPanel.add(errorWrapper, insertIndex)
        }
        if (!visible && alreadyRendered) {
            contentPanel.remove(errorWrapper)
        }
        errorLabel.isVisible = visible
        val heightChanged = updateContentPanelPreferredHeight()
        contentPanel.revalidate()
        contentPanel.repaint()
        revalidate()
        repaint()
        // The host is notified only when the strip's presence or the panel's preferred height
        // actually changed, which avoids redundant resizes on every key release.
        if (alreadyRendered != visible || heightChanged) {
            notifyContentHeightChanged()
        }
    }

    private fun updateContentPanelPreferredHeight(): Boolean {
        val targetHeight = if (errorLabel.isVisible) {
            // For example, a base of 175 gives 203 while the error shows. A base already at 300
            // stays at 300, so no height change is reported.
            min(maxContentHeight, baseContentHeight + errorWrapperHeight)
        } else {
            baseContentHeight
        }
        val currentHeight = contentPanel.preferredSize.height
        if (targetHeight == currentHeight) {
            return false
        }
        contentPanel.preferredSize = Dimension(350, targetHeight)
        return true
    }
    
    private fun validateResourceUri(uri: String): Boolean {
        return try {
            // This runs on the pooled thread from handleApply. Both runBlocking and future.get()
            // block that thread until the agent replies.
            runBlocking {
                val agentService = CopilotAgentProcessService.getInstance()
                val command = McpReadResourceCommand(
                    serverName = serverName,
                    uri = uri
                )
                val future = agentService.executeCommand(command)
                val response = future.get()
                
                // The URI is readable only if the response's first content has text or a blob. A
                // null or empty result gives false.
                response?.contents?.let { contents ->
                    contents.isNotEmpty() && (contents[0].text != null || contents[0].blob != null)
                } ?: false
            }
        } catch (e: Exception) {
            // Any failure, including an error from the agent call, is treated the same as an
            // unreadable resource, so the user sees the same message.
            false
        }
    }
    
    private fun handleApply() {
        // Guards both paths into this method: the Apply button and Enter in a field.
        if (!areAllVariablesFilled()) return
        
        val variableValues = collectVariableValues()
        val filledUri = UriTemplateUtils.expand(templateUri, templateInfo, variableValues)
        
        // Validation runs off the Swing thread so the form stays responsive. The result is posted
        // back with invokeLater, because the callbacks and setErrorVisible touch Swing components.
        ApplicationManager.getApplication().executeOnPooledThread {
            val valid = validateResourceUri(filledUri)
            SwingUtilities.invokeLater {
                if (valid) {
                    // The caller receives the variable map, not the expanded URI, and rebuilds
                    // anything it needs from it.
                    onVariablesFilled(variableValues)
                } else {
                    setErrorVisible(true, "Error: Cannot read resource with current variables")
                }
            }
        }
    }
    
    private fun collectVariableValues(): Map<String, String> {
        // Values are trimmed, and blank fields are left out entirely. For example, "  v " yields
        // v, while "   " yields no entry, so unfilled optional variables are absent from the map.
        return variableTextFields.mapNotNull { (name, field) ->
            field.text.trim().takeIf { it.isNotEmpty() }?.let { name to it }
        }.toMap()
    }
}
