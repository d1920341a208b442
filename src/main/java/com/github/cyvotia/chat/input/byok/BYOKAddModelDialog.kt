/*
 * A modal dialog that collects the details of a custom model for one provider and saves them
 * through BYOKService. Building the form assigns the lateinit fields, and the Deployment URL and
 * API Key fields are only created when the provider is "Azure", so every later read of them sits
 * behind that same check. Clicking Save reads the fields and calls saveModel. The dialog closes
 * only if that call returns normally; otherwise an error message appears and the dialog stays
 * open.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.scale.JBUIScale
import javax.swing.Action
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPasswordField
import javax.swing.JTextField

class BYOKAddModelDialog(
    private val project: Project,
    private val providerName: String
) : DialogWrapper(project, true) {

    private val byokService = BYOKService.getInstance()

    /**
     * These are assigned while the panel is built during init(), and reading one before that
     * throws.
     */
    private lateinit var modelIdField: JTextField
    private lateinit var modelNameField: JTextField
    /**
     * This field and apiKeyField stay unassigned unless the provider is "Azure".
     */
    private lateinit var deploymentUrlField: JTextField
    private lateinit var apiKeyField: JPasswordField
    private lateinit var toolCallingSwitch: JCheckBox
    private lateinit var visionSwitch: JCheckBox

    init {
        title = "Add Model - $providerName"
        // The width is scaled for HiDPI screens and the current height is kept; init() comes last
        // so the title and size are set before the UI is built.
        setSize(JBUIScale.scale(580), size.height)
        init()
    }

    override fun createCenterPanel(): JComponent = panel {
        row("Model ID: *") {
            modelIdField = textField()
                .validationOnApply {
                    // isBlank means a value made only of whitespace is rejected too.
                    if (it.text.isBlank()) error("Model ID is required") else null
                }
                .align(AlignX.FILL)
                .component
        }

        // Show Deployment URL and API Key fields only for Azure provider
        if (providerName == "Azure") {
            row("Deployment URL: *") {
                deploymentUrlField = textField()
                    .validationOnApply {
                        if (it.text.isBlank()) error("Deployment URL is required") else null
                    }
                    .align(AlignX.FILL)
                    .component
            }

            row("API Key: *") {
                apiKeyField = passwordField()
                    .validationOnApply {
                        // Here the check is isEmpty, so a key made only of spaces is accepted.
                        if (it.password.isEmpty()) error("API Key is required") else null
                    }
                    .align(AlignX.FILL)
                    .component
            }
        }

        // Optional; when left empty, the model ID is used as the display name.
        row("Model Friendly Display Name:") {
            modelNameField = textField()
                .align(AlignX.FILL)
                .component
        }

        row {
            // Both capability boxes start checked.
            toolCallingSwitch = checkBox("Support Tool Calling")
                .selected(true)
                .component
        }

        row {
            visionSwitch = checkBox("Support Vision")
                .selected(true)
                .component
        }
    }

    override fun getOKAction(): Action {
        val okAction = super.getOKAction()
        // Only the button label changes to "Save"; the action itself is still the one from super.
        okAction.putValue(Action.NAME, "Save")
        return okAction
    }

    override fun doOKAction() {
        modelIdField.validate()
        if (providerName == "Azure") {
            deploymentUrlField.validate()
            apiKeyField.validate()
        }

        try {
            val modelId = modelIdField.text
            // An empty URL is sent as null rather than as an empty string; the text is not
            // trimmed.
            val deploymentUrl = if (providerName == "Azure") deploymentUrlField.text.takeIf { it.isNotEmpty() } else null
            // The password char array is joined into a String, and an empty array becomes null.
            val apiKey = if (providerName == "Azure") apiKeyField.password.takeIf { it.isNotEmpty() }?.joinToString("") else null
            // For example, with the name field empty and the ID "my-model", the display name saved
            // is "my-model".
            val modelName = modelNameField.text.takeIf { it.isNotEmpty() } ?: modelIdField.text
            val toolCalling = toolCallingSwitch.isSelected
            val vision = visionSwitch.isSelected

            // Every model added through this dialog is saved with isRegistered and isCustomModel
            // set to true.
            byokService.saveModel(
                providerName = providerName,
                modelId = modelId,
                isRegistered = true,
                isCustomModel = true,
                deploymentUrl = deploymentUrl,
                apiKey = apiKey,
                modelCapabilities = BYOKModelCapabilities(
                    modelName,
                    null,
                    null,
                    toolCalling,
                    vision
                )
            )
            // This closes the dialog with the OK exit code and is reached only if saveModel did
            // not throw.
            super.doOKAction()
        } catch (e: Exception) {
            // The exception message is shown and the dialog stays open, so the user can correct
            // the input and try again.
            Messages.showErrorDialog(
                project,
                "Failed to save model: ${e.message}",
                "Save Model Error"
            )
        }
    }
}
