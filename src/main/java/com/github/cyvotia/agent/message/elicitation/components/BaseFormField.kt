package com.github.cyvotia.agent.message.elicitation.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A form field whose container is built once, on first access. It is laid out either vertically
 * (label above the input) or inline (label, gap, input).
 */
abstract class BaseFormField(
    protected val config: FieldConfig
) : FormField {

    /**
     * Built on first access. setInlineLayoutConfig only has an effect if it is called before then.
     */
    override val containerComponent: JComponent by lazy { createContainer() }

    private var maxLabelWidth: Int = 0
    private var componentValidator: ComponentValidator? = null

    /**
     * Create the input component for this field type
     */
    protected abstract fun createInputComponent(): JComponent

    /**
     * Validate the current input and return error message if invalid
     */
    protected open fun validateInput(): List<String> = emptyList()

    /**
     * Get the actual input component for ComponentValidator installation
     * By default, this is the same as inputComponent, but can be overridden
     */
    protected open fun getActualInputComponent(): JComponent = inputComponent

    override fun validate(): List<String> {
        val actualComponent = getActualInputComponent()
        
        // Initialize ComponentValidator if not done yet
        if (componentValidator == null) {
            // This no-op Disposable is the validator's parent and is never disposed here.
            val disposable = object : Disposable {
                override fun dispose() {}
            }
            val validator = ComponentValidator(disposable)
            validator.withValidator {
                validateForComponentValidator()
            }
            // Installed on the actual input component, so the inline error marks that component
            // rather than any wrapper around it.
            validator.installOn(actualComponent)
            componentValidator = validator
        }
        
        // Trigger immediate validation
        componentValidator?.revalidate()
        
        // Return current validation errors for manual validation checks
        val validationInfo = validateForComponentValidator()
        // Returns at most one message, the same one ComponentValidator shows.
        return if (validationInfo != null) listOf(validationInfo.message) else emptyList()
    }

    /**
     * Validate field for ComponentValidator (returns ValidationInfo)
     */
    private fun validateForComponentValidator(): ValidationInfo? {
        // Custom errors are added before the required check, so a custom message wins over "is
        // required" when both apply.
        val errors = mutableListOf<String>()

        // Custom validation first
        errors.addAll(validateInput())

        // Required field check (base field role)
        if (config.isRequired && getValue() == null) {
            val fieldTitle = getFieldTitle()
            errors.add("$fieldTitle is required")
        }

        return if (errors.isNotEmpty()) {
            ValidationInfo(errors.first(), getActualInputComponent())
        } else null
    }

    /**
     * Set inline layout configuration for horizontal layout
     */
    fun setInlineLayoutConfig(maxLabelWidth: Int) {
        this.maxLabelWidth = maxLabelWidth
    }

    /**
     * Create the container component with label and input
     */
    private fun createContainer(): JComponent {
        val container = JPanel(java.awt.GridBagLayout())
        container.isOpaque = false

        val inputComp = createInputComponent()

        // If maxLabelWidth > 0, create horizontal layout
        if (maxLabelWidth > 0) {
            return createInlineContainer(inputComp)
        }

        // Traditional vertical layout (fallback)
        val gc = java.awt.GridBagConstraints().apply {
            fill = java.awt.GridBagConstraints.HORIZONTAL
            weightx = 1.0
            gridy = 0
        }

        // Add label above the input; short descriptions become its tooltip
        val label = JBLabel(getFieldLabel())
        // In the vertical layout, only descriptions of 1 to 50 characters become a tooltip. Longer
        // ones are not shown.
        if (!config.description.isNullOrEmpty() && config.description!!.length <= 50) {
            label.toolTipText = config.description
        }

        container.add(label, gc)

        // Places the input in the next row of the same stretched column.
        gc.gridy++
        container.add(inputComp, gc)

        return container
    }

    /**
     * Create the inline container with horizontal layout (Label [muted]: Input Component)
     */
    private fun createInlineContainer(inputComp: JComponent): JComponent {
        val panel = JPanel(java.awt.GridBagLayout())
        panel.isOpaque = false
        
        val gc = java.awt.GridBagConstraints().apply {
            insets = JBUI.emptyInsets()
            anchor = java.awt.GridBagConstraints.WEST
            gridy = 0
        }

        // Special handling for boolean fields
        val isBooleanField = config.propertyMap["type"] == "boolean"
        
        // Boolean fields put the checkbox first and the plain title after it. The label takes the
        // spare width and gets the description as a tooltip at any length.
        if (isBooleanField) {
            // For boolean fields: Checkbox followed by label
            gc.gridx = 0
            gc.fill = java.awt.GridBagConstraints.NONE
            gc.weightx = 0.0
            panel.add(inputComp, gc)
            
            // Add spacing
            gc.gridx = 1
            gc.fill = java.awt.GridBagConstraints.NONE
            gc.weightx = 0.0
            panel.add(Box.createHorizontalStrut(8), gc)
            
            // Add label for boolean field
            val labelText = getBooleanFieldLabel()
            val label = JBLabel(labelText)
            if (!config.description.isNullOrEmpty()) {
                label.toolTipText = config.description
            }
            
            gc.gridx = 2
            gc.fill = java.awt.GridBagConstraints.HORIZONTAL
            gc.weightx = 1.0
            panel.add(label, gc)
        } else {
            // Normal handling for non-boolean fields: Label: Input Component
            val labelText = getTruncatedFieldLabel()
            val label = JBLabel(labelText)
            
            // Set fixed width for consistent alignment
            label.preferredSize = Dimension(maxLabelWidth, label.preferredSize.height)
            label.minimumSize = Dimension(maxLabelWidth, label.preferredSize.height)
            
            // Left-align the label text
            label.horizontalAlignment = javax.swing.SwingConstants.LEFT
            
            // The label differs from the full label only when it was truncated.
            if (labelText != getFieldLabel()) {
                // If label was truncated, show full label as tooltip
                label.toolTipText = getFieldLabel()
            }
            
            gc.gridx = 0
            gc.fill = java.awt.GridBagConstraints.NONE
            gc.weightx = 0.0
            panel.add(label, gc)
            
            // Add spacing between label and input
            gc.gridx = 1
            gc.fill = java.awt.GridBagConstraints.NONE
            gc.weightx = 0.0
            panel.add(Box.createHorizontalStrut(8), gc)
            
            // Add input component (takes remaining space)
            gc.gridx = 2
            gc.fill = java.awt.GridBagConstraints.HORIZONTAL
            gc.weightx = 1.0
            panel.add(inputComp, gc)
        }

        return panel
    }

    /**
     * Get the field title with proper fallback (title -> propertyName)
     */
    private fun getFieldTitle(): String {
        val titleValue = config.propertyMap["title"]
        // A missing or non-String title falls back to the property name.
        return titleValue as? String ?: config.propertyName
    }

    /**
     * Get the formatted field label (title with required marker if needed)
     */
    private fun getFieldLabel(): String {
        val displayName = getFieldTitle()
        // For example, a required "Name" becomes "Name *:" and an optional one becomes "Name:".
        return if (config.isRequired) "$displayName *:" else "$displayName:"
    }

    /**
     * Get truncated field label for inline layout
     */
    private fun getTruncatedFieldLabel(): String {
        val fullLabel = getFieldLabel()
        // For example, a 35-character label becomes its first 27 characters plus "...", which is
        // 30 characters in total.
        val maxChars = 30
        return if (fullLabel.length > maxChars) {
            fullLabel.substring(0, maxChars - 3) + "..."
        } else {
            fullLabel
        }
    }
    
    /**
     * Get label for boolean fields (checkbox + label layout)
     */
    private fun getBooleanFieldLabel(): String {
        return getFieldTitle()
    }

    /**
     * Helper method for subclasses to enable real-time validation feedback
     */
    protected fun enableRealTimeValidation() {
        // Notifies the callback with the property name before refreshing the inline error display.
        config.onValidation.invoke(config.propertyName)
        // Trigger immediate visual feedback via ComponentValidator
        componentValidator?.revalidate()
    }
}
