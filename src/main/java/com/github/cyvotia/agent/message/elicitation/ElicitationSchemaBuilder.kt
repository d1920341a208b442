package com.github.cyvotia.agent.message.elicitation

import com.github.cyvotia.agent.message.elicitation.components.BaseFormField
import com.github.cyvotia.agent.message.elicitation.components.FieldConfig
import com.github.cyvotia.agent.message.elicitation.components.FormField
import com.github.cyvotia.agent.message.elicitation.components.FormFieldFactory
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationSchema
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI

import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Form builder for MCP elicitation schemas.
 * Creates one form field per schema property and supports
 * expanding/collapsing forms with many fields.
 */
class ElicitationSchemaBuilder(
    private val schema: MCPElicitationSchema
) {
    private val formFields = mutableMapOf<String, FormField>()
    private val fieldFactory = FormFieldFactory()
    private lateinit var mainPanel: JPanel

    // Expand/collapse support
    private val maxVisibleRows = 5
    private var isExpanded = false
    private var totalRows = 0
    private val maxLabelWidth = 30

    fun buildForm(): JComponent {
        mainPanel = JPanel(GridBagLayout())
        // This local value is a pixel width. Inside calculateMaxLabelWidth, maxLabelWidth still
        // means the 30-character property.
        val maxLabelWidth = calculateMaxLabelWidth()

        val gbc = GridBagConstraints()
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.insets = JBUI.insets(3, 0)
        gbc.weightx = 1.0

        var row = 0
        schema.properties.forEach { (propertyName, propertySchema) ->
            gbc.gridy = row++
            gbc.gridx = 0
            gbc.anchor = GridBagConstraints.NORTHWEST
            gbc.weighty = 0.0 // Fields don't compete for extra vertical space

            val field = createFormField(propertyName, propertySchema)
            // Set maxLabelWidth for all BaseFormField implementations to ensure alignment
            if (field is BaseFormField) {
                field.setInlineLayoutConfig(maxLabelWidth)
            }
            formFields[propertyName] = field

            mainPanel.add(field.containerComponent, gbc)
        }
        totalRows = row

        // Update form visibility based on expand/collapse state
        updateFormVisibility()

        return mainPanel
    }

    /**
     * Exactly 5 fields never collapse; only 6 or more do.
     */
    fun needsExpandCollapse(): Boolean = totalRows > maxVisibleRows

    fun expandForm() {
        isExpanded = true
        updateFormVisibility()
    }

    fun collapseForm() {
        isExpanded = false
        updateFormVisibility()
    }

    fun isFormExpanded(): Boolean = isExpanded

    private fun updateFormVisibility() {
        // Returns before the border is set, so small forms keep none.
        if (!needsExpandCollapse()) {
            // All components visible
            mainPanel.components.forEach { it.isVisible = true }
            return
        }

        val visibleRows = if (isExpanded) totalRows else maxVisibleRows

        // Show or hide components based on expand/collapse state
        mainPanel.components.forEachIndexed { index, component ->
            component.isVisible = index < visibleRows
        }

        // Adjust border to compensate for invisible components
        val bottomPadding = if (isExpanded) 0 else -10

        mainPanel.border = if (isExpanded) {
            BorderFactory.createEmptyBorder(0, 0, 0, 0)
        } else {
            // Negative bottom padding compensates for the hidden fields
            BorderFactory.createEmptyBorder(0, 0, bottomPadding, 0)
        }

        // Revalidation makes GridBagLayout recompute sizes after the visibility changes.
        mainPanel.revalidate()
        mainPanel.repaint()
    }

    private fun calculateMaxLabelWidth(): Int {
        val tempLabel = JBLabel()
        val fm = tempLabel.getFontMetrics(tempLabel.font)

        // maxOfOrNull yields null for a schema with no properties.
        val maxWidth = schema.properties.entries.maxOfOrNull { (propertyName, propertySchema) ->
            val title = (propertySchema["title"] as? String) ?: propertyName
            val isRequired = schema.required?.contains(propertyName) == true
            val labelText = if (isRequired) "$title *" else title

            // Truncate long labels with an ellipsis
            val displayText = if (labelText.length > maxLabelWidth) {
                labelText.substring(0, maxLabelWidth - 3) + "..."
            } else {
                labelText
            }

            fm.stringWidth(displayText)
        }

        // Add 10px extra spacing, capped at 200
        return minOf((maxWidth ?: 0) + 10, 200)
    }

    private fun createFormField(propertyName: String, propertyMap: Map<String, Any?>): FormField {
        val description = propertyMap["description"] as? String
        val defaultValue = propertyMap["default"]
        val isRequired = schema.required?.contains(propertyName) == true

        val config = FieldConfig(
            propertyName = propertyName,
            propertyMap = propertyMap,
            description = description,
            defaultValue = defaultValue,
            isRequired = isRequired,
            onValidation = ::validateField
        )

        return fieldFactory.createField(config)
    }

    private fun validateField(propertyName: String) {
        // Find and validate the specific field
        formFields[propertyName]?.validate()
    }

    fun getFormValues(): Map<String, Any> {
        // Fields whose value is null are left out entirely, so the key is absent rather than
        // mapped to null.
        return formFields
            .mapValues { (_, formField) -> formField.getValue() }
            .filterValues { it != null }
            .mapValues { it.value!! } // Safe since nulls were filtered out
    }

    fun validateForm(): List<String> {
        val errors = mutableListOf<String>()

        formFields.forEach { (fieldName, formField) ->
            val fieldErrors = formField.validate()
            fieldErrors.forEach { error ->
                val propertyMap = schema.properties[fieldName]
                val title = propertyMap?.get("title") as? String ?: fieldName
                errors.add("$title: $error")
            }
        }

        return errors
    }

    fun focusFirstErrorField() {
        val fieldOrder = schema.properties.keys.toList()
        val firstErrorFieldIndex = fieldOrder.indexOfFirst { fieldName ->
            val errors = formFields[fieldName]?.validate() ?: emptyList()
            errors.isNotEmpty()
        }

        if (firstErrorFieldIndex >= 0) {
            // If form is collapsed and first error is beyond visible range, expand the form
            if (needsExpandCollapse() && !isExpanded && firstErrorFieldIndex >= maxVisibleRows) {
                expandForm()
            }

            val fieldName = fieldOrder[firstErrorFieldIndex]
            val field = formFields[fieldName] ?: return

            // Request focus on the field later on the event dispatch thread
            SwingUtilities.invokeLater {
                field.requestFocus()
            }
        }
    }
}
