/*
 * Builds the edit-mode input area: a vertical splitter holds the working set above the text area,
 * and a toolbar row below holds the chat-mode combo box, model picker, undo/restore button and a
 * send/stop button. Typed text is mirrored into the project's CopilotChatInputManager on every
 * change and restored from it in addNotify, so a draft survives detaching and reattaching the
 * panel. The session manager's lock and unlock listeners switch between the stop and send buttons
 * for this controller's session only. A feature-flag subscription lives only while the panel is
 * attached and swaps the chat-mode combo box when the custom-agent flag changes.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.edit.message.UndoRestoreAction
import com.github.cyvotia.agent.edit.session.EditSession
import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.agent.input.CopilotChatInputManager
import com.github.cyvotia.chat.input.ChatModeComboBox
import com.github.cyvotia.chat.input.CopilotChatInputToolBarPanel
import com.github.cyvotia.chat.input.CopilotInputBorderFocusListener
import com.github.cyvotia.chat.input.ModelPickPanel
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.input.SendStopActionButtonPanel
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.openFiles
import com.github.cyvotia.style.Style
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.OnePixelSplitter
import com.intellij.util.messages.MessageBusConnection
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.event.DocumentEvent

class CopilotEditInputPanel(
    private val editSessionController: EditSessionController,
    copilotModelService: CopilotModelService,
    persistenceService: ChatSessionPersistenceService
) :
    JPanel(BorderLayout()) {

    private val inputManager = editSessionController.editSessionManager.project.service<CopilotChatInputManager>()
    /**
     * The onSubmit lambda reads modelPickPanel at each submit, so the message carries the model
     * selected at that moment rather than one fixed when this field was built.
     */
    val textInputArea = CopilotEditInputTextArea(
        editSessionController,
        clearInputCallback = this::clearInput,
        addOpenFilesCallback = this::addAllOpenFiles,
        onSubmit = { content: String ->
            EditUserMessageListener.onUserMessage(
                content,
                editSessionController.session,
                modelPickPanel.selectedModel()
            )
        })

    val workingSetPanel = CopilotEditInputWorkingSetPanel(editSessionController)

    private var featureFlagsConnection: MessageBusConnection? = null

    override fun addNotify() {
        super.addNotify()

        // 通过 inputManager 读取 input 的值
        textInputArea.text = inputManager.input

        // This connection lives while this panel is attached.
        if (featureFlagsConnection == null) {
            // The connection's parent disposable is the project's CopilotPluginService, and
            // removeNotify also disconnects it, so a detached panel stops reacting to flag events.
            val connection = editSessionController.editSessionManager.project.messageBus.connect(
                CopilotPluginService.getInstance(editSessionController.editSessionManager.project)
            )
            connection.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { _ ->
                runInEdt { updateChatComboBox() }
            })
            featureFlagsConnection = connection
            // Called right after subscribing so a flag change that happened while the panel was
            // detached is applied on reattach.
            updateChatComboBox()
        }
    }

    override fun removeNotify() {
        featureFlagsConnection?.disconnect()
        featureFlagsConnection = null
        super.removeNotify()
    }

    private fun updateChatComboBox() {
        val newCustomAgentEnabled = FeatureFlagManager.isCustomAgentEnabled
        // The cached flag makes this a no-op unless the value changed, so repeated flag events do
        // not rebuild the combo box.
        if (isCustomAgentEnabled != newCustomAgentEnabled) {
            isCustomAgentEnabled = newCustomAgentEnabled
            leftPanel.remove(chatComboBox)
            chatComboBox = createChatComboBox()
            // Inserted at index 0 so the combo box stays to the left of the model picker;
            // revalidate and repaint are needed because the panel is already laid out.
            leftPanel.add(chatComboBox, 0)
            leftPanel.revalidate()
            leftPanel.repaint()
        }
    }

    private fun clearInput() {
        // Clearing the text also fires the document listener below, which writes the empty text
        // into inputManager.
        textInputArea.text = ""
        workingSetPanel.workingSetViewModel.clearItems()
    }

    private fun addAllOpenFiles() {
        val project = editSessionController.editSessionManager.project

        project.openFiles.forEach { workingSetPanel.workingSetViewModel.addItem(it) }
    }

    fun loadModel() {
        modelPickPanel.loadModel()
    }

    private val sendButtonPanel =
        SendStopActionButtonPanel(onSend = {
            this.textInputArea.editInputController.submit()
        }, onStop = {
            editSessionController.unlockSession()
            editSessionController.stopActiveResponses()
        })

    private val modelPickPanel = ModelPickPanel(copilotModelService, persistenceService, ModelScope.EDIT_PANEL)
    val undoRestoreAction = UndoRestoreAction(editSessionController)
    /**
     * Holds the flag value the current combo box was built for; updateChatComboBox compares
     * against it.
     */
    private var isCustomAgentEnabled = FeatureFlagManager.isCustomAgentEnabled
    private fun createChatComboBox(): Component = if (FeatureFlagManager.isCustomAgentEnabled) {
        editSessionController.editSessionManager.project.service<ChatModeService>().createComboBox()
    } else {
        ChatModeComboBox(editSessionController.editSessionManager.project)
    }

    private var chatComboBox: java.awt.Component = createChatComboBox()

    private val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
        isOpaque = false
        add(chatComboBox)
        add(modelPickPanel)
    }

    private val rightPanel = JPanel(FlowLayout()).apply {
        isOpaque = false
        add(undoRestoreAction.getButton())
        add(sendButtonPanel, FlowLayout(10, 5, 5))
    }
    /**
     * The right cell has weightx 1.0 and anchor EAST, so it takes all extra width and keeps its
     * buttons against the right edge, while the left cell, weightx 0.0, keeps its natural width.
     */
    private val rightBottomPanelConstraints = GridBagConstraints().apply {
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.EAST
        weightx = 1.0
        gridwidth = 1
        gridx = 1
        gridy = 0
        ipadx = 9
    }
    private val leftBottomPanelConstraints = GridBagConstraints().apply {
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.WEST
        weightx = 0.0
        gridwidth = 1
        gridx = 0
        gridy = 0
        ipadx = 9
    }

    private val bottomPanel = CopilotChatInputToolBarPanel().apply {
        add(leftPanel, leftBottomPanelConstraints)
        add(rightPanel, rightBottomPanelConstraints)
        isOpaque = true
        border = Style.Borders.chatInputControlPanelBorder
    }

    private val textAreaWrapper = CopilotEditInputPanelWrapper(textInputArea)

    private val contentPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(textAreaWrapper)
    }

    /**
     * Vertical split with the working set on top starting at 30 percent of the height; the key
     * lets the splitter remember the user's proportion.
     */
    private val splitter = OnePixelSplitter(true, "copilot.edit.input.splitter", 0.3f).apply {
        firstComponent = workingSetPanel
        secondComponent = contentPanel
        setHonorComponentsMinimumSize(true)
    }

    init {
        isOpaque = false

        // The edit session manager serves several sessions, so both listeners ignore events for
        // any session other than this controller's.
        editSessionController.editSessionManager.addUnlockListener { session: EditSession ->
            if (editSessionController.session != session) return@addUnlockListener
            // The predicate keeps send unavailable while the text is empty.
            sendButtonPanel.showSendButton(predicate = { textInputArea.text.isNotEmpty() })
        }
        editSessionController.editSessionManager.addLockListener { session: EditSession ->
            if (editSessionController.session != session) return@addLockListener
            sendButtonPanel.showStopButton()
        }
        // Only refreshes the send button while the session is unlocked, so typing during a
        // response leaves the stop button in place.
        textInputArea.document.whenTextChanged(null) {
            if (editSessionController.editSessionManager.isUnlocked(editSessionController.session)) {
                sendButtonPanel.showSendButton(predicate = { textInputArea.text.isNotEmpty() })
            }
        }

        // Both borders add the same 12-pixel padding, so switching focus changes only the outline
        // and never shifts the layout.
        val focusedBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12,12,12,12),
            CopilotInputBorderFocusListener.focusBorder
        )
        val unfocusedBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12,12,12,12),
            CopilotInputBorderFocusListener.unfocusedBorder
        )


        // This panel, not the text area, gets the border, so the focus outline surrounds the whole
        // input including the toolbar.
        textInputArea.addFocusListener(
            CopilotInputBorderFocusListener(
                this,
                focusGained = {
                    border = focusedBorder
                },
                focusLost = {
                    border = unfocusedBorder
                }
            )
        )

        val mainPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(splitter)
            add(bottomPanel)
        }
        add(mainPanel, BorderLayout.CENTER)

        // 设置初始边框状态
        border = if (isFocusOwner) focusedBorder else unfocusedBorder


        // 监听文档改动，写入 inputManager
        textInputArea.document.addDocumentListener(object : DocumentAdapter() {
            // Runs on every insert or removal, keeping inputManager.input equal to the visible
            // text.
            override fun textChanged(e: DocumentEvent) {
                inputManager.input = textInputArea.text
            }
        })
    }
}
