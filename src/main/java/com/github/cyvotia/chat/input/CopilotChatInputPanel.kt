/*
 * Builds the chat input box: the text area on top, a strip of reference chips in the middle, and a
 * toolbar with an add-context action, a mode combo box, a model picker and a send/stop button
 * below. The controller's currentReferences list and the chip strip are kept in step by hand: each
 * add path puts the file in the list and then calls addExplicitReference to queue its chip on the
 * UI thread. Session lock and unlock events, plus text edits, switch between the send and stop
 * buttons. When the model changes or a chip is added, image chips are told whether the selected
 * model supports vision.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.UiKindType
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getChatCopilotModelByModelFamily
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.context.AddContextAction
import com.github.cyvotia.context.references.components.ImageReferenceComponent
import com.github.cyvotia.context.references.components.ReferenceComponent
import com.github.cyvotia.context.references.components.ReferenceComponentFactory
import com.github.cyvotia.context.references.components.ReferenceType
import com.github.cyvotia.platform.utils.ImagePasteUtil
import com.github.cyvotia.platform.utils.openFiles
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.style.Style
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.WrapLayout
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import kotlin.Deprecated
import kotlin.ReplaceWith

/**
 * @deprecated Replace with CopilotAgentInputPanel
 */
@Deprecated("Replace with CopilotAgentInputPanel", ReplaceWith("CopilotAgentInputPanel"))
class CopilotChatInputPanel(
    private val project: Project,
    private val chatSessionController: ChatSessionController,
    private val persistenceService: ChatSessionPersistenceService,
    remoteAgentService: RemoteAgentService,
    private val copilotModelService: CopilotModelService,
): JPanel(BorderLayout()) {

    /**
     * The onSubmit lambda reads modelPickPanel only when the user submits, after construction has
     * finished. So the picker, declared further down, is already set by then, and the message
     * carries whichever model is selected at that moment.
     */
    val textInputArea =
        CopilotChatInputTextArea(
            chatSessionController,
            remoteAgentService,
            onSubmit = { content, ignoredSkills ->
                UserMessageListener.onUserMessage(
                    content = content,
                    chatSession = chatSessionController.session,
                    followUp = null,
                    confirmation = null,
                    ignoredSkills = ignoredSkills,
                    model = modelPickPanel.selectedModel(),
                )
            },
            clearReferencesCallback = {
                removeAllReferences()
            },
            addOpenFilesCallback = {
                addAllOpenFiles()
            },
            onImagePasted = { imageFile ->
                chatSessionController.currentReferences.add(imageFile)
                addExplicitReference(chatSessionController.chatSessionManager.project, imageFile)
            },
            getCurrentContextFiles = {
                chatSessionController.currentReferences.map { it.uri }.toSet()
            },
            onContextFileSelected = { file ->
                if (!chatSessionController.currentReferences.contains(file)) {
                    // The contains check keeps a file that is already attached from being added to
                    // the list or shown as a second chip.
                    chatSessionController.currentReferences.add(file)
                    addExplicitReference(project, file)
                }
            },
            project = project,)

    /**
     * Both borders share the same 12px padding, so gaining or losing focus only swaps the inner
     * border line.
     */
    private val focusedBorder =
        BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12), CopilotInputBorderFocusListener.focusBorder)
    private val unfocusedBorder =
        BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12), CopilotInputBorderFocusListener.unfocusedBorder)

    /**
     * Stop unlocks the session first and then stops the active responses.
     */
    private val buttonPanel =
        SendStopActionButtonPanel(
            onSend = { textInputArea.chatInputController.submit() },
            onStop = {
                chatSessionController.unlockSession()
                chatSessionController.stopActiveResponses()
            },
        )

    private val leftPanel =
        JPanel().apply {
            this.isOpaque = false
            // The action is given a supplier of the current reference URIs, so it sees what is
            // already attached each time it runs.
            this.add(AddContextAction(this@CopilotChatInputPanel, {
                chatSessionController.currentReferences.map { it.uri }.toSet()
            }, UiKindType.CHAT))
    }

    private val modelPickPanel = ModelPickPanel(copilotModelService, persistenceService, ModelScope.CHAT_PANEL)

    private val rightPanel =
        JPanel(FlowLayout()).apply {
            this.isOpaque = false
            this.add(ChatModeComboBox(project))
            this.add(modelPickPanel)
            this.add(buttonPanel, FlowLayout(10, 5, 5))
        }

    /**
     * Both cells have weightx 1.0, so spare width is split evenly between them. The left cell is
     * anchored west and the right cell east, which pushes the two groups to opposite edges of row
     * 0.
     */
    private val leftBottomPanelConstraints =
        GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.WEST
            weightx = 1.0
            gridwidth = 1
            gridx = 0
            gridy = 0
            ipadx = 1
        }

    private val rightBottomPanelConstraints =
        GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
            weightx = 1.0
            gridwidth = 1
            gridx = 1
            gridy = 0
            ipadx = 9
        }

    private val bottomPanel =
        CopilotChatInputToolBarPanel().apply {
            add(leftPanel, leftBottomPanelConstraints)
            add(rightPanel, rightBottomPanelConstraints)
            this.isOpaque = true
            this.border = Style.Borders.chatInputControlPanelBorder
        }

    /**
     * WrapLayout lets chips flow onto new rows with 4px gaps. The strip stays hidden until the
     * first chip is added.
     */
    private val referencesPanel =
        JPanel(WrapLayout(FlowLayout.LEFT, 4, 4)).apply {
            border = Style.Borders.referencesPanelBorder
        }

    private fun updateReferenceComponents() {
        // The selected id is resolved to a CopilotModel. A BYOK id is looked up by its id and
        // provider name, and a built-in id by its model family. Any other kind of id yields null.
        val model: CopilotModel? = when (val selectedModel = modelPickPanel.selectedModel()) {
            is ModelId.BYOK -> BYOKModelService().getBYOKRegisteredCopilotModel(selectedModel.id, selectedModel.providerName)
            is ModelId.BuiltIn -> copilotModelService.getChatCopilotModelByModelFamily(selectedModel.model)
            else -> null
        }

        // A null model counts as having no vision support, so in that case every image chip is
        // marked unsupported.
        val supportsImages = model?.supportsVision() == true
        for (component in referencesPanel.components) {
            if (component is ImageReferenceComponent) {
                component.setModelSupportsImages(supportsImages, model?.toString())
            }
        }
    }

    init {
        isOpaque = false
        referencesPanel.isEnabled = false
        referencesPanel.isVisible = false

        // Changing the model re-checks every image chip against the new model's vision support.
        modelPickPanel.addModelChangeListener(
            {
                updateReferenceComponents()
            },
        )

        // Show the send button again once this session is unlocked.
        chatSessionController.chatSessionManager.addUnlockListener {
            // The manager reports lock and unlock events with a session, and events for any other
            // session are ignored here.
            if (chatSessionController.session != it) return@addUnlockListener

            buttonPanel.showSendButton {
                textInputArea.text.isNotEmpty()
            }
        }

        chatSessionController.chatSessionManager.addLockListener {
            if (chatSessionController.session != it) return@addLockListener

            buttonPanel.showStopButton()
        }

        // Edits show the send button only while this session is unlocked, so typing during a
        // response leaves the stop button in place.
        textInputArea.document.whenTextChanged {
            // Make sure if IDE on the state that allows to send.
            if (!chatSessionController.chatSessionManager.isUnlocked(chatSessionController.session)) return@whenTextChanged

            buttonPanel.showSendButton { textInputArea.text.isNotEmpty() }
        }

        textInputArea.addFocusListener(
            CopilotInputBorderFocusListener(
                this,
                { border = focusedBorder },
                { border = unfocusedBorder },
            ),)

        // The wrapper puts the text area inside a scroll pane.
        val wrapper = CopilotChatInputPanelWrapper(textInputArea)

        val mainPanel =
            JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                this.isOpaque = false
                this.add(wrapper)
                this.add(referencesPanel)
                this.add(bottomPanel)
            }

        this.add(mainPanel, BorderLayout.CENTER)

        // Sets the starting border. After this, the focus listener swaps it.
        this.border = if (this.isFocusOwner) focusedBorder else unfocusedBorder
    }

    /**
     * Adds only the chip: callers must have already put the file into currentReferences. The Swing
     * work is queued with invokeLater, so it runs on the UI thread after the caller returns. The
     * vision check at the end makes a new image chip match the current model.
     */
    fun addExplicitReference(project: Project, virtualFile: VirtualFile) {
        ApplicationManager.getApplication().invokeLater {
            val referenceComponent = ReferenceComponentFactory.create(virtualFile, project, ReferenceType.CHAT)
            referencesPanel.add(referenceComponent)

            referencesPanel.isEnabled = true
            referencesPanel.isVisible = referencesPanel.isEnabled

            referencesPanel.revalidate()
            referencesPanel.repaint()

            updateReferenceComponents()
        }
    }

    /**
     * Removes only the chip and leaves currentReferences unchanged. When the last chip is removed,
     * the strip is disabled and hidden again.
     */
    fun removeExplicitReference(referenceComponent: ReferenceComponent) {
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.remove(referenceComponent)

            referencesPanel.isEnabled = referencesPanel.components.isNotEmpty()
            referencesPanel.isVisible = referencesPanel.isEnabled

            referencesPanel.revalidate()
            referencesPanel.repaint()
        }
    }

    /**
     * Empties and hides the strip, also through invokeLater, so the clear is ordered after any
     * chip additions already queued.
     */
    private fun clearReferenceComponents() {
        ApplicationManager.getApplication().invokeLater {
            referencesPanel.removeAll()

            referencesPanel.isEnabled = false
            referencesPanel.isVisible = false

            referencesPanel.revalidate()
            referencesPanel.repaint()
        }
    }

    private fun clearCurrentReferences() {
        chatSessionController.currentReferences.clear()
    }

    /**
     * The list is cleared at once, but the chips go later on the UI thread. The CHAT image counter
     * is then reset.
     */
    fun removeAllReferences() {
        clearCurrentReferences()
        clearReferenceComponents()
        // Reset image counter when all references are removed
        ImagePasteUtil.resetImageCounter(UiKindType.CHAT)
    }

    /**
     * Uses the session manager's project rather than the constructor's. Files that are already
     * referenced are skipped, so calling this again adds only newly opened files.
     */
    private fun addAllOpenFiles() {
        val project = chatSessionController.chatSessionManager.project
        val files = project.openFiles
        for (file in files) {
            if (!chatSessionController.currentReferences.contains(file)) {
                chatSessionController.currentReferences.add(file)
                addExplicitReference(project, file)
            }
        }
    }

    /**
     * Reloads the picker's model and then updates the image chips to match it.
     */
    fun loadModel() {
        modelPickPanel.loadModel()
        updateReferenceComponents()
    }
}
