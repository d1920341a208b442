/*
 * Renders one tool call as a collapsible Swing panel: a rounded header row with a chevron,
 * progress text and status icon, plus optional input and output sections stacked below it in a
 * GridBagLayout. The constructor builds both sections up front from the input map or message, the
 * results list or the error, and hides them. Clicking the header flips the expanded flag of each
 * section that exists and updates the chevron. It then revalidates this panel and every ancestor
 * so the surrounding layout resizes. Input and results become text through a shared
 * pretty-printing Gson, and strings holding a JSON object or array are reformatted before they
 * appear in highlighted editors.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.agent.rpc.message.ToolCallResultData
import com.github.cyvotia.style.Style
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The header row is always present. The input row is added only when
 * ToolCallUtils.isInputMeaningful accepts input/inputMessage. The output row is added when results
 * is non-empty or the error is meaningful, and a meaningful error replaces the results in that
 * row.
 */
class AdvancedToolCallPanel(
    private val project: Project,
    name: String,
    icon: JLabel = AgentToolCallPanel.runningIcon(),
    progress: String? = null,
    private val input: Map<String, Any?>? = null,
    private val inputMessage: String? = null,
    private val results: List<ToolCallResultData>? = null,
    private val error: String? = null
) : JPanel(GridBagLayout()) {
    
    /**
     * The two flags are independent, but the header click toggles both, so once sections exist
     * they open and close together; the chevron points down while either flag is true.
     */
    private var isOutputExpanded = false
    private var isInputExpanded = false
    /**
     * Stays null when the output row was not built, which is why toggleOutput sets visibility
     * through a safe call.
     */
    private var outputPanel: JPanel? = null
    /**
     * Stays null when the input row was not built; toggleInput relies on the safe call for that
     * case.
     */
    private var inputPanel: JPanel? = null
    /**
     * Only created when the header has something to expand, so updateToggleIcon must tolerate
     * null.
     */
    private var toggleLabel: JLabel? = null
    
    init {
        isOpaque = false
        border = Style.Borders.agentToolCallPanelBorder
        
        // One constraints object is reused for every add; GridBagLayout copies the constraints on
        // add, so later changes don't move rows already added.
        val gbc = GridBagConstraints()
        // Incremented only when a row is actually added, so a missing input row lets the output
        // row take gridy 1 instead of leaving an empty row.
        var row = 0
        
        // Top row - main content panel (toggle, progress and status icon inside this)
        val mainContentPanel = createMainContentPanel(icon, progress)
        gbc.gridx = 0
        gbc.gridy = row++
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        gbc.anchor = GridBagConstraints.NORTHWEST
        add(mainContentPanel, gbc)
        
        // Input row - shown between main content and output
        if (ToolCallUtils.isInputMeaningful(input, inputMessage)) {
            val inputContentPanel = createInputContentPanel()
            this.inputPanel = inputContentPanel
            // Rows start collapsed and only toggleInput/toggleOutput make them visible.
            inputContentPanel.isVisible = false // Default to rolled up
            gbc.gridx = 0
            gbc.gridy = row++
            gbc.fill = GridBagConstraints.HORIZONTAL
            gbc.weightx = 1.0
            gbc.anchor = GridBagConstraints.NORTHWEST
            add(inputContentPanel, gbc)
        }
        
        // Output row - shown below the input row
        val hasToolCallResults = results != null && results.isNotEmpty()
        // Computed with the same two checks createOutputContentPanel uses, so the output row
        // exists exactly when that method has real content to show.
        val hasError = ToolCallUtils.isErrorMeaningful(error)
        if (hasToolCallResults || hasError) {
            val outputContentPanel = createOutputContentPanel()
            this.outputPanel = outputContentPanel
            outputContentPanel.isVisible = false // Default to rolled up
            gbc.gridx = 0
            gbc.gridy = row++
            gbc.fill = GridBagConstraints.HORIZONTAL
            gbc.weightx = 1.0
            gbc.anchor = GridBagConstraints.NORTHWEST
            gbc.insets = Insets(0, 0, 0, 0) // No insets for the outer panel
            add(outputContentPanel, gbc)
        }
    }
    
    private fun createMainContentPanel(icon: JLabel, progress: String?): JPanel {
        // The background is painted by hand as a rounded rectangle, so the panel is made
        // non-opaque to keep Swing from filling square corners over it.
        val panel = object : JPanel(BorderLayout(6, 0)) { // Add 6px horizontal gap between components
            override fun paintComponent(g: Graphics) {
                // Works on a copy of the Graphics so the antialiasing hint and fill colour don't
                // leak into super.paintComponent or child painting; the copy is disposed
                // afterwards.
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON
                )
                g2.color = Style.Colors.Message.userMessageBackground
                g2.fill(
                    RoundRectangle2D.Float(
                        0f,
                        0f,
                        width.toFloat(),
                        height.toFloat(),
                        5f,
                        5f
                    )
                )
                g2.dispose()
                // Called after the fill so any normal painting lands on top of the rounded
                // background.
                super.paintComponent(g)
            }
        }
        panel.isOpaque = false
        // Insets are scaled with JBUI so the header keeps its proportions on HiDPI screens.
        panel.border = BorderFactory.createEmptyBorder(JBUI.scale(4), JBUI.scale(6), JBUI.scale(4), JBUI.scale(6))
        
        // Make the entire panel clickable
        val hasContent = (results != null && results.isNotEmpty()) || 
                        ToolCallUtils.isInputMeaningful(input, inputMessage) ||
                        ToolCallUtils.isErrorMeaningful(error)
        // hasContent is true exactly when init added an input or output row, because it repeats
        // the same three checks; without content the header shows the default cursor and gets no
        // listener.
        panel.cursor = if (hasContent) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()
        
        if (hasContent) {
            // Each click re-checks which sections qualify and toggles only those, so the safe
            // calls in the toggles are never the only guard.
            panel.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Click toggles both input and output sections
                    if (ToolCallUtils.isInputMeaningful(input, inputMessage)) {
                        toggleInput()
                    }
                    if ((results != null && results.isNotEmpty()) || ToolCallUtils.isErrorMeaningful(error)) {
                        toggleOutput()
                    }
                }
            })
        }
        
        // Add toggle button on the left
        if (hasContent) {
            // Starts as the collapsed chevron to match the hidden rows; updateToggleIcon swaps it
            // on every toggle.
            toggleLabel = JLabel(CopilotIcons.ChevronRight)
            toggleLabel!!.foreground = Style.Colors.SECONDARY_TEXT
            toggleLabel!!.border = BorderFactory.createEmptyBorder(0, 0, 0, JBUI.scale(4))
            panel.add(toggleLabel, BorderLayout.WEST)
        }
        
        // Center: progress text (if any)
        if (progress != null) {
            // With null progress the centre stays empty and only the chevron and status icon
            // appear.
            val clickableLink = ProgressMessageComponent(
                project
            )
            val progressComp = clickableLink.createComponent(progress)
            panel.add(progressComp, BorderLayout.CENTER)
        }
        
        // East: status icon on the far right
        panel.add(icon, BorderLayout.EAST)
        
        return panel
    }
    
    /**
     * Builds a titled section; when content is empty only the bold title is shown and no editor is
     * created. Vertical padding is scaled while the 12px side indent is not.
     */
    private fun createContentPanel(title: String, content: String): JPanel {
        val panel = JPanel(BorderLayout())
        panel.isOpaque = false
        panel.border = BorderFactory.createEmptyBorder(JBUI.scale(4), 12, JBUI.scale(8), 12) // Increase left padding for indentation
        
        // Title
        val titleLabel = JLabel(title)
        // Keeps the label's existing style bits and adds bold, at a 13pt size scaled for the IDE
        // font settings.
        titleLabel.font = titleLabel.font.deriveFont(titleLabel.font.style or java.awt.Font.BOLD, JBUI.scaleFontSize(13f))
        titleLabel.foreground = Style.Colors.SECONDARY_TEXT
        titleLabel.border = BorderFactory.createEmptyBorder(0, 0, JBUI.scale(4), 0)
        panel.add(titleLabel, BorderLayout.NORTH)
        
        // Content with editor
        if (content.isNotEmpty()) {
            val codeEditorComp = EditorUtils.createHighlightedEditor(project, content)
            // Extra padded wrapper indents the editor under the title.
            val editorWrappedInPanel = JPanel(BorderLayout()).apply {
                this.isOpaque = false
                this.border = BorderFactory.createEmptyBorder(JBUI.scale(4), JBUI.scale(8), JBUI.scale(4), JBUI.scale(8))
                this.add(codeEditorComp, BorderLayout.CENTER)
            }
            panel.add(editorWrappedInPanel, BorderLayout.CENTER)
        }
        
        return panel
    }
    
    private fun createOutputContentPanel(): JPanel {
        // An error wins over results: when the error is meaningful, results are not rendered at
        // all.
        if (ToolCallUtils.isErrorMeaningful(error)) {
            return createContentPanel("Output", error!!)
        }
        
        if (results != null && results.isNotEmpty()) {
            // Mirrors createContentPanel's title layout, but holds one editor per result instead
            // of a single editor.
            val outerPanel = JPanel(BorderLayout())
            outerPanel.isOpaque = false
            outerPanel.border = BorderFactory.createEmptyBorder(JBUI.scale(4), 12, JBUI.scale(8), 12)
            
            // Title
            val titleLabel = JLabel("Output")
            titleLabel.font = titleLabel.font.deriveFont(titleLabel.font.style or java.awt.Font.BOLD, JBUI.scaleFontSize(13f))
            titleLabel.foreground = Style.Colors.SECONDARY_TEXT
            titleLabel.border = BorderFactory.createEmptyBorder(0, 0, JBUI.scale(4), 0)
            outerPanel.add(titleLabel, BorderLayout.NORTH)
            
            // Create a panel to hold all output items vertically
            val contentContainer = JPanel()
            contentContainer.isOpaque = false
            // Vertical BoxLayout stacks the result panels in list order.
            contentContainer.layout = BoxLayout(contentContainer, BoxLayout.Y_AXIS)
            
            // Create separate editor for each result item
            results.forEachIndexed { index, result ->
                val content = formatSingleResultAsString(result)
                val resultPanel = createContentOnlyComponent(content)
                
                // A gap is added only before the second and later items; three results give
                // result, gap, result, gap, result.
                if (index > 0) {
                    // Add small gap between multiple results
                    contentContainer.add(Box.createVerticalStrut(JBUI.scale(8)))
                }
                contentContainer.add(resultPanel)
            }
            
            outerPanel.add(contentContainer, BorderLayout.CENTER)
            
            return outerPanel
        }
        
        // Title-only fallback for when neither an error nor results exist; init does not create
        // the output row in that case.
        return createContentPanel("Output", "")
    }
    
    /**
     * Padded editor with no title; empty content leaves an empty padded panel.
     */
    private fun createContentOnlyComponent(content: String): JPanel {
        val panel = JPanel(BorderLayout())
        panel.isOpaque = false
        panel.border = BorderFactory.createEmptyBorder(JBUI.scale(4), JBUI.scale(8), JBUI.scale(4), JBUI.scale(8))
        
        if (content.isNotEmpty()) {
            val codeEditorComp = EditorUtils.createHighlightedEditor(project, content)
            panel.add(codeEditorComp, BorderLayout.CENTER)
        }
        
        return panel
    }
    
    /**
     * A "text" result shows its text, pretty-printed when it parses as a JSON object or array. A
     * "data" result becomes a mimeType/data object, with missing fields as empty strings. Any
     * other type shows value.toString() when it is a JSON object or array and otherwise falls back
     * to Gson's serialization of value.
     */
    private fun formatSingleResultAsString(result: ToolCallResultData): String {
        return when (result.type) {
            "text" -> {
                val textValue = result.getTextValue() ?: ""
                tryFormatAsJson(textValue) ?: textValue
            }
            "data" -> {
                // Format data value as JSON-like structure
                val dataValue = result.getDataValue()
                val mimeType = dataValue?.mimeType ?: ""
                val data = dataValue?.data ?: ""
                val jsonLike = mapOf(
                    "mimeType" to mimeType,
                    "data" to data
                )
                gson.toJson(jsonLike)
            }
            else -> {
                val valueStr = result.value?.toString() ?: ""
                tryFormatAsJson(valueStr) ?: gson.toJson(result.value)
            }
        }
    }
    
    private fun createInputContentPanel(): JPanel {
        // inputMessage takes priority over the input map, and the map is shown only when there is
        // no message. If both are null the content is empty, which yields a title-only section.
        val content = inputMessage ?: if (input != null) {
            gson.toJson(input)
        } else {
            ""
        }
        return createContentPanel("Input", content)
    }
    
    /**
     * One result produces the same text as formatSingleResultAsString. Several results produce a
     * JSON array of {type, value} objects, and text values inside that array are not reparsed as
     * JSON, so a text result holding "{}" stays a quoted string there.
     */
    private fun formatResultsAsJson(): String {
        if (results == null || results.isEmpty()) return ""
        
        // If there's only one result, return just the formatted content without array brackets
        if (results.size == 1) {
            val result = results[0]
            return when (result.type) {
                "text" -> {
                    val textValue = result.getTextValue() ?: ""
                    tryFormatAsJson(textValue) ?: textValue
                }
                "data" -> {
                    // Format data value as JSON-like structure
                    val dataValue = result.getDataValue()
                    val mimeType = dataValue?.mimeType ?: ""
                    val data = dataValue?.data ?: ""
                    val jsonLike = mapOf(
                        "mimeType" to mimeType,
                        "data" to data
                    )
                    gson.toJson(jsonLike)
                }
                else -> {
                    // Try to parse value as JSON first
                    val valueStr = result.value?.toString() ?: ""
                    tryFormatAsJson(valueStr) ?: gson.toJson(result.value)
                }
            }
        }
        
        // For multiple results, create structured JSON array
        val jsonData = results.map { result ->
            when (result.type) {
                "text" -> mapOf(
                    "type" to "text",
                    "value" to (result.getTextValue() ?: "")
                )
                "data" -> {
                    val dataValue = result.getDataValue()
                    val mimeType = dataValue?.mimeType ?: ""
                    val data = dataValue?.data ?: ""
                    mapOf(
                        "type" to "data",
                        "value" to mapOf(
                            "mimeType" to mimeType,
                            "data" to data
                        )
                    )
                }
                else -> mapOf(
                    "type" to result.type,
                    "value" to (result.value)
                )
            }
        }
        
        return gson.toJson(jsonData)
    }

    
    // Pretty-print a JSON string with Gson, or null if it isn't valid JSON
    private fun tryFormatAsJson(input: String): String? {
        return try {
            val parsed = JsonParser.parseString(input.trim())
            // Only objects and arrays count: input such as 42 or "true" parses but returns null,
            // so callers keep the original text. Trimming lets surrounding whitespace through.
            if (parsed.isJsonObject || parsed.isJsonArray) gson.toJson(parsed) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Flips the flag even when no input row exists; the chevron still reflects the combined state
     * afterwards.
     */
    private fun toggleInput() {
        isInputExpanded = !isInputExpanded
        inputPanel?.isVisible = isInputExpanded
        updateToggleIcon()
        // Refresh the panel layout
        refreshLayout()
    }
    
    private fun toggleOutput() {
        isOutputExpanded = !isOutputExpanded
        outputPanel?.isVisible = isOutputExpanded
        updateToggleIcon()
        // Refresh the panel layout
        refreshLayout()
    }
    
    /**
     * Down while at least one section is open, right when both are closed.
     */
    private fun updateToggleIcon() {
        if (isInputExpanded || isOutputExpanded) {
            toggleLabel?.icon = CopilotIcons.ChevronDown
        } else {
            toggleLabel?.icon = CopilotIcons.ChevronRight
        }
    }
    
    /**
     * This panel's preferred height changes when a row is shown or hidden, so every ancestor up to
     * the top (where parent is null) is revalidated and repainted to pick up the new size.
     */
    private fun refreshLayout() {
        revalidate()
        repaint()
        // Also refresh all parent containers
        var current = this.parent
        while (current != null) {
            current.revalidate()
            current.repaint()
            current = current.parent
        }
    }
    
    companion object {
        /**
         * Created lazily on first use and shared by all panels. Pretty printing gives the
         * multi-line, indented JSON shown in the editors.
         */
        private val gson: Gson by lazy { GsonBuilder().setPrettyPrinting().create() }
    }
}
