/*
 * Shows a modal dialog that asks for an API key for one provider and, on Save, passes the key to
 * BYOKService.saveApiKey. An empty field fails validation on apply, so the save is never attempted
 * with no text. The dialog closes only when saving returns without throwing; otherwise it stays
 * open and shows an error so the user can retry.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.scale.JBUIScale
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPasswordField

class BYOKManageApiKeyDialog(
    private val project: Project,
    private val providerName: String
) : DialogWrapper(project, true) {
    
    private val byokService = BYOKService.getInstance()
    private lateinit var apiKeyField: JPasswordField
    
    init {
        title = "Manage API Key - $providerName"
        setSize(JBUIScale.scale(500), size.height)
        // init() builds the center panel, which is what assigns the lateinit apiKeyField, so
        // doOKAction depends on this call having run. The width is scaled for HiDPI, and the
        // height is kept from the current size.
        init()
    }
    
    override fun createCenterPanel(): JComponent = panel {
        row("API Key: *") {
            apiKeyField = passwordField()
                .validationOnApply {
                    if (it.password.isEmpty()) {
                        error("API Key is required")
                    } else null
                }
                .align(AlignX.FILL)
                .component
        }
    }
    
    override fun getOKAction(): Action {
        val okAction = super.getOKAction()
        okAction.putValue(Action.NAME, "Save")
        return okAction
    }
    
    
    override fun doOKAction() {
        // The password chars are joined with no separator, so ['a','b','c'] becomes "abc".
        val apiKey = apiKeyField.password.joinToString("")
        
        try {
            byokService.saveApiKey(providerName, apiKey)
            // This closes the dialog only after the save succeeds. Any exception skips it and
            // shows the error dialog.
            super.doOKAction()
        } catch (e: Exception) {
            Messages.showErrorDialog(
                project,
                "Failed to save API Key, please try again.",
                "Save API Key Error"
            )
        }
    }
}
