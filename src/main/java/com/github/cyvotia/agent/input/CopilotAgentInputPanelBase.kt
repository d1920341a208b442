/*
 * Builds the shared input area for the agent and chat panels: a text area, context references, a
 * working-set list, and a bottom toolbar with the mode picker, model picker, tools, MCP log and
 * send/stop/delegate buttons. Subclasses call initializeCommonComponents to lay the parts out and
 * register listeners. Two chat-mode topics feed onChatModeChanged, which records the mode and then
 * runs refreshInputPanel on the EDT. That method swaps the model picker, applies a mode's model
 * override and restarts the MCP collector. Typed text is mirrored into a project-level input
 * manager and restored in addNotify.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.InputHistory
import com.github.cyvotia.agent.settings.CopilotAgentUserSettings
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.github.cyvotia.chat.conversation.agent.tool.dialog.ToolsPopupController
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.input.ChatModeChangeEvent
import com.github.cyvotia.chat.input.ChatModeChangeListener
import com.github.cyvotia.chat.input.ChatModeComboBox
import com.github.cyvotia.chat.input.CopilotChatInputToolBarPanel
import com.github.cyvotia.chat.input.CopilotInputBorderFocusListener
import com.github.cyvotia.chat.input.CurrentChatModeHolder
import com.github.cyvotia.chat.input.ModelPickPanel
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.input.SendStopActionButtonPanel
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getChatCopilotModelByModelName
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.codingAgent.Utils
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.platform.utils.ImagePasteUtil
import com.github.cyvotia.platform.utils.openFiles
import com.github.cyvotia.ui.component.BottomPanelActionButtonLook
import com.github.cyvotia.util.CopilotNotificationUtils
import com.github.cyvotia.util.DoNotAskOptionUtils
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.util.preferredWidth
import com.intellij.util.ui.JBInsets

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.event.DocumentEvent

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class CopilotAgentInputPanelBase(
    protected val project: Project,
    initialInput: String? = null,
    protected val inputHistory: InputHistory<List<VirtualFile>>,
    protected val messageBus: CopilotMessageBus,
    private val copilotModelService: CopilotModelService,
    private val persistenceService: ChatSessionPersistenceService
) : JPanel(BorderLayout()), ChatModeChangeListener, com.github.cyvotia.agent.chatMode.ChatModeChangeListener {


    /**
     * Lazy, so the lookup waits until first use, which is the MCP collector launch. If the scope
     * is missing by then, error throws IllegalStateException with the message "Project is
     * disposed".
     */
    private val coroutineScope by lazy {
        CopilotPluginService.getCoroutineScope(project) ?: error("Project is disposed")
    }

    private val mcpToolsService = MCPToolsService.getInstance()

    private val byokModelService = BYOKModelService()

    private val inputManager = project.service<CopilotChatInputManager>()

    private val currentChatModeHolder = project.service<CurrentChatModeHolder>()

    /**
     * The callbacks route text-area events into contextPanel. onContextFileRemoved matches by file
     * name only, so every reference sharing that name is removed. For example, two files both
     * named Util.kt would both go.
     */
    val textInputArea = CopilotAgentInputTextArea(
        initialInput, inputHistory, messageBus,
        afterSubmit = ::afterSubmit,
        clearContextCallback = ::clearContext,
        addOpenFilesCallback = ::addAllOpenFiles,
        onImagePasted = {
            contextPanel.addReference(project, it)
        },
        getCurrentContextFiles = { contextPanel.fileUris },
        onContextFileSelected = { f: VirtualFile ->
            contextPanel.addReference(project, f)
        },
        onContextFileRemoved = { s: String ->
            contextPanel.files.filter { it.name == s }.forEach { contextPanel.removeReference(it) }
        },
        project = project
    )
    /**
     * Hidden while the working set is empty. The ItemCountChanged subscription re-checks this on
     * every count change.
     */
    val workingSetPanel = CopilotAgentInputWorkingSetPanel(project).apply {
        isVisible = workingSetViewModel.workingSetFiles.isNotEmpty()

        // Keep visibility in sync with the working set size
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemCountChanged) {
            isVisible = workingSetViewModel.workingSetFiles.isNotEmpty()
        }
    }

    protected val contextPanel = CopilotAgentContextPanel(project)


    /**
     * The same 12-pixel empty padding wraps both borders, so switching focus changes only the
     * inner border and never shifts the layout.
     */
    protected val focusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12), CopilotInputBorderFocusListener.focusBorder
    )
    protected val unfocusedBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(12, 12, 12, 12), CopilotInputBorderFocusListener.unfocusedBorder
    )

    /**
     * Opens the tools popup for the event's project. The click does nothing when the event carries
     * no project.
     */
    protected val mcpToolsAction = object : DumbAwareAction("MCP Tools", "Show MCP Tools", CopilotIcons.McpTools) {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT
        override fun actionPerformed(e: AnActionEvent) {
            e.project?.let { ToolsPopupController(it).show() }
        }
    }
    /**
     * The cloned presentation has empty text, so the button shows only the icon. The ENTER binding
     * lets keyboard users trigger it once it has focus.
     */
    protected val toolsButton = ActionButtonWithText(
        mcpToolsAction,
        mcpToolsAction.templatePresentation.clone().apply {
            text = ""
            description = "Configure tools"
        },
        "unknown",
        ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
    ).apply {
        isFocusable = true
        inputMap.put(KeyStroke.getKeyStroke("ENTER"), "executeAction")
        actionMap.put("executeAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = click()
        })
        setLook(BottomPanelActionButtonLook(false))
        isVisible = shouldShowToolsButton()
    }

    // MCP Log Button
    protected val mcpLogAction = object : DumbAwareAction("", "Show MCP Log", CopilotIcons.Warning) {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT
        override fun actionPerformed(e: AnActionEvent) {
            e.project?.let { project ->
                val toolWindowManager = ToolWindowManager.getInstance(project)
                val mcpLogToolWindow = toolWindowManager.getToolWindow("GitHub Copilot MCP Log")
                mcpLogToolWindow?.activate(null)
            }
        }
    }

    /**
     * Carries no text, only the warning icon. Its description is filled in by updateMcpLogButton.
     */
    protected val mcpLogButton = ActionButtonWithText(
        mcpLogAction,
        mcpLogAction.templatePresentation.clone(),
        "unknown",
        ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
    ).apply {
        isFocusable = true
        inputMap.put(KeyStroke.getKeyStroke("ENTER"), "executeAction")
        actionMap.put("executeAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = click()
        })
        border = BorderFactory.createEmptyBorder(3, 0, 3, 0)
        setLook(BottomPanelActionButtonLook(false))
        // Visibility follows the MCP server error status, see updateMcpLogButton
    }

    /**
     * Send goes through textInputArea.submit(), the same path as keyboard submission. Stop
     * publishes to InputSendStopListener.TOPIC with the data context of this panel.
     */
    protected val sendButtonPanel = SendStopActionButtonPanel(
        onSend = {
            textInputArea.submit()
        },
        onStop = {
            val dataContext = DataManager.getInstance().getDataContext(this)
            messageBus.syncPublisher(InputSendStopListener.TOPIC).onStop(dataContext)
        })

    // Delegate to Coding Agent button - only shown when feature is enabled
    protected val delegateAction =
        object : DumbAwareAction(null, "Delegate to Coding Agent", CopilotIcons.SendToCodingAgent) {
            // The dialog appears only while suppressDelegateToCodingAgentWarning is false.
            // DoNotAskOptionUtils writes that setting when the user ticks the box. NO and CANCEL
            // return early. Any other result, such as YES, falls through to the delegated submit.
            override fun getActionUpdateThread() = ActionUpdateThread.EDT
            override fun actionPerformed(e: AnActionEvent) {
                val settings = CopilotAgentUserSettings.getInstance()
                if (!settings.suppressDelegateToCodingAgentWarning) {
                    val doNotAskOption = DoNotAskOptionUtils(
                        { settings.suppressDelegateToCodingAgentWarning },
                        { value -> settings.suppressDelegateToCodingAgentWarning = value }
                    )
                    val result = MessageDialogBuilder.yesNoCancel(
                        CopilotBundle.get("codingAgent.delegate.confirmDialog.title"),
                        CopilotBundle.get("codingAgent.delegate.confirmDialog.message")
                    ).yesText(CopilotBundle.get("codingAgent.delegate.confirmDialog.continue"))
                        .noText(CopilotBundle.get("codingAgent.delegate.confirmDialog.learnMore"))
                        .cancelText(CopilotBundle.get("codingAgent.delegate.confirmDialog.cancel"))
                        .doNotAsk(doNotAskOption)
                        .icon(Messages.getQuestionIcon())
                        .show(project)
                    when (result) {
                        Messages.NO -> {
                            // Learn more - open documentation
                            BrowserUtil.browse("https://docs.github.com/en/copilot/concepts/agents/coding-agent/about-coding-agent")
                            return // Don't proceed with delegation
                        }

                        Messages.CANCEL -> {
                            // Cancel - do nothing
                            return
                        }
                    }
                }

                // Builds a child context of the event's context that adds
                // CopilotAgentDataKeys.AGENT_SLUG. The submit carries every parent key plus this
                // slug, and that is what marks the submission as delegated.
                val customDataContext = SimpleDataContext.builder().apply {
                    setParent(e.dataContext)
                    add(CopilotAgentDataKeys.AGENT_SLUG, "github-copilot-coding-agent")
                }.build()
                textInputArea.submit(customDataContext)
            }
        }
    protected val delegateButton = ActionButtonWithText(
        delegateAction,
        delegateAction.templatePresentation.clone(),
        "unknown",
        ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
    ).apply {
        isFocusable = true
        inputMap.put(KeyStroke.getKeyStroke("ENTER"), "executeAction")
        actionMap.put("executeAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = click()
        })
        setLook(BottomPanelActionButtonLook(false))
        // Disabled by default - only enabled when there's text and submit is allowed
        isEnabled = false
        // Only show the button if the coding agent feature is enabled
        isVisible = Utils.isCodingAgentFeatureEnabled()
    }

    /**
     * Lays the delegate button and the send/stop panel side by side, with delegate on the left.
     */
    protected val sendButtonGroup = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        isOpaque = false
        add(delegateButton)
        add(sendButtonPanel)
    }

    /**
     * Each picker is created once with its own ModelScope. The modes switch between these two
     * instances, and modelPickPanel points at the one currently in the toolbar, or null when the
     * mode is neither Agent nor Ask.
     */
    private val modelPickPanelForAgent = ModelPickPanel(copilotModelService, persistenceService, ModelScope.AGENT_PANEL)
    private val modelPickPanelForAsk = ModelPickPanel(copilotModelService, persistenceService, ModelScope.CHAT_PANEL)
    var modelPickPanel: ModelPickPanel? = null

    // Track submit allowed state for delegate button
    private var submitAllowed = true

    // The running MCP tools collector, replaced whenever a new one starts
    private var mcpToolsJob: Job? = null

    /**
     * Toolbar grid columns: 0 is the mode combo, 1 is the model picker (added later by
     * initializeCommonComponents or refreshInputPanel), 2 is tools, 3 is the MCP log and 4 is the
     * send group. Column 4 has weightx 1.0 and anchor LINE_END, so it takes all spare width and
     * stays on the right.
     */
    protected val bottomPanel = CopilotChatInputToolBarPanel().apply {
        // With custom agents enabled, the combo comes from ChatModeService. Otherwise it is bound
        // to currentChatModeHolder.
        val chatModeComboBox = if (FeatureFlagManager.isCustomAgentEnabled) {
            val chatModeService = project.service<ChatModeService>()
            chatModeService.createComboBox()
        } else {
            ChatModeComboBox(currentChatModeHolder)
        }
        add(
            chatModeComboBox, createConstraints(0, insets = JBInsets.create(6, 3))
        )

        // Add tools button before model pick panel
        add(toolsButton, createConstraints(2))

        // Add MCP log button for error notifications
        add(mcpLogButton, createConstraints(3))


        // Add send button panel on the far right
        add(sendButtonGroup, createConstraints(4, GridBagConstraints.LINE_END, 1.0))
    }

    protected val textAreaWrapper = CopilotAgentInputPanelWrapper(textInputArea)

    /**
     * Stacks the context references above the wrapped text area.
     */
    protected val contentPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        add(contextPanel)
        add(textAreaWrapper)
    }

    /**
     * Vertical splitter with the working set on top. The initial proportion is 0.3, so the working
     * set gets 30% of the height. The string key names the splitter's stored proportion.
     */
    protected val splitter = OnePixelSplitter(true, "copilot.agent.input.splitter", 0.3f).apply {
        firstComponent = workingSetPanel
        secondComponent = contentPanel
        honorComponentsMinimumSize = true
    }

    init {
        // Set up focus traversal policy to make text area default focused
        isFocusTraversalPolicyProvider = true
        // The custom policy sends default focus to the text area instead of the first component in
        // layout order.
        focusTraversalPolicy = FocusTraversalPolicy()

        // Both chat-mode topics are subscribed with the plugin service as the parent disposable,
        // so the subscriptions end when that service is disposed.
        project.messageBus.connect(CopilotPluginService.getInstance(project))
            .subscribe(ChatModeChangeListener.TOPIC, this@CopilotAgentInputPanelBase)
        project.messageBus.connect(CopilotPluginService.getInstance(project))
            .subscribe(com.github.cyvotia.agent.chatMode.ChatModeChangeListener.TOPIC, this@CopilotAgentInputPanelBase)
        // Register listener to sync input manager
        textInputArea.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                // Copies every edit into the project-level inputManager. addNotify reads it back,
                // so text survives this panel being removed and added again.
                inputManager.input = textInputArea.text
            }
        })
    }

    /**
     * Starts from the holder's current mode. After that it changes only through onChatModeChanged,
     * which is why the setter is private.
     */
    protected var currentChatModeKind: ChatMode = currentChatModeHolder.mode
        private set
    /**
     * Stays null until an event arrives on the agent.chatMode topic. refreshInputPanel applies a
     * model override only when this is non-null.
     */
    protected var currentChatModeNew: com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode? = null

    /**
     * Counts servers whose status is exactly "error". For example, two error servers give the
     * description "Error loading 2 servers", and one gives "Error loading 1 server". The button is
     * shown only with errors present, MCP enabled and Agent mode on. When there are no errors, the
     * description is left unchanged.
     */
    internal fun updateMcpLogButton(servers: List<McpServerWithTools>) {
        val errorServers = servers.filter { it.status == "error" }
        val errorCount = errorServers.size
        val shouldShowButton = errorCount > 0
        
        mcpLogButton.isVisible = shouldShowButton && FeatureFlagManager.isMcpEnabled && isAgentMode()
        
        // Update button description to include error count
        if (shouldShowButton) {
            val serverText = if (errorCount == 1) "server" else "servers"
            mcpLogButton.presentation.description = "Error loading $errorCount $serverText"
        }
        
        mcpLogButton.parent?.repaint()
    }

    /**
     * All toolbar items share row 0 with vertical fill. Callers choose only the column, anchor,
     * weight and insets.
     */
    private fun createConstraints(
        gridX: Int,
        anchor: Int = GridBagConstraints.LINE_START,
        weightX: Double = 0.0,
        insets: JBInsets = JBInsets.create(6, 0),
    ): GridBagConstraints {
        return GridBagConstraints().apply {
            fill = GridBagConstraints.VERTICAL
            this.anchor = anchor
            this.weightx = weightX
            gridwidth = 1
            this.gridx = gridX
            gridy = 0
            this.insets = insets
        }
    }

    /**
     * Allow submit and enable the delegate button if there's text
     */
    fun allowSubmit() {
        // Sets submitAllowed before updateSendButtonState so the delegate button reads the new
        // value.
        submitAllowed = true
        showSendButton()
        textInputArea.allowSubmit()
        updateSendButtonState()
    }

    /**
     * Prevent submit and disable the delegate button
     */
    fun preventSubmit() {
        submitAllowed = false
        showStopButton()
        textInputArea.preventSubmit()
        // Sets submitAllowed false so a later updateSendButtonState keeps delegate disabled even
        // when text is present.
        delegateButton.isEnabled = false // Disable delegate button when submit is prevented
    }

    /**
     * Show the send button
     */
    protected fun showSendButton() {
        // Passes a predicate rather than a value, so the panel can re-check whether the text is
        // non-empty.
        sendButtonPanel.showSendButton({ textInputArea.text.isNotEmpty() })
    }

    /**
     * Show the stop button
     */
    protected fun showStopButton() {
        sendButtonPanel.showStopButton()
    }

    /**
     * Update send button state based on current input
     */
    private fun updateSendButtonState() {
        // isNotEmpty counts whitespace, so input made only of spaces still enables both buttons.
        val hasText = textInputArea.text.isNotEmpty()

        // No text: disable both delegate and send buttons
        if (!hasText) {
            sendButtonPanel.disableSendButton()
            delegateButton.isEnabled = false
        }
        // Enable state: enable both buttons when there's text
        else {
            sendButtonPanel.enableSendButton()
            // Delegate button is enabled if we have text and submit is allowed
            delegateButton.isEnabled = submitAllowed
        }
    }

    /**
     * Load the selected model and update the context references for it
     */
    protected fun loadModel() {
        // Does nothing while no picker is active. Otherwise it refreshes the picker, then updates
        // the context references for the model now selected.
        modelPickPanel?.let {
            it.loadModel()
            contextPanel.updateReferenceComponents(it.selectedModel())
        }
    }


    /**
     * Initialize common components shared between agent and chat panels
     */
    protected fun initializeCommonComponents() {
        // Not called by the base constructor; subclasses call it. Each call registers its
        // listeners again, so repeated calls duplicate them; the MCP collector is replaced.
        isOpaque = false

        // Pick the model panel for the current mode
        modelPickPanel = if (isAgentMode()) modelPickPanelForAgent else if(isAskMode()) modelPickPanelForAsk else null
        // The picker goes into column 1, between the mode combo and the tools button.
        modelPickPanel?.let { bottomPanel.add(it, createConstraints(1)) }


        // Subscribe to MCP tools changes to update the log button
        mcpToolsJob?.cancel()
        // Collection may run off the EDT. invokeLater moves each update onto the EDT because
        // updateMcpLogButton changes Swing state.
        mcpToolsJob = coroutineScope.launch {
            mcpToolsService.mcpTools.collect { servers ->
                ApplicationManager.getApplication().invokeLater {
                    updateMcpLogButton(servers)
                }
            }
        }
        // Update context references when the model changes
        modelPickPanel?.let {
            it.addModelChangeListener {
                contextPanel.updateReferenceComponents(it.selectedModel())
            }
        }

        // Refresh the current file when the panel becomes visible
        addComponentListener(object : ComponentAdapter() {
            override fun componentShown(e: ComponentEvent) {
                contextPanel.updateCurrentFile(project)
            }
        })
        // Called once directly because componentShown fires only on a later visibility change, not
        // for the first display.
        contextPanel.updateCurrentFile(project)

        // Listen for editor selection changes
        val connection = project.messageBus.connect()
        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun selectionChanged(event: FileEditorManagerEvent) {
                    contextPanel.updateCurrentFile(project)
                }
            })


        // Listen for feature flag changes to show/hide delegate button
        val featureFlagConnection =
            project.messageBus.connect(CopilotPluginService.getInstance(project))
        // Feature-flag changes toggle the delegate button. They also re-evaluate the tools button,
        // which depends on the custom-agent flag.
        featureFlagConnection.subscribe(
            CopilotFeatureFlagsListener.TOPIC,
            CopilotFeatureFlagsListener { featureFlags ->
                val shouldBeVisible = Utils.isCodingAgentFeatureEnabled(featureFlags)
                runInEdt {
                    delegateButton.isVisible = shouldBeVisible
                    // Refresh the layout
                    delegateButton.parent?.revalidate()
                    delegateButton.parent?.repaint()
                    toolsButton.isVisible = shouldShowToolsButton()
                }
            })

        // Listen to text changes for send button state control
        textInputArea.document.whenTextChanged { updateSendButtonState() }

        // Add focus listener for border highlighting
        textInputArea.addFocusListener(CopilotInputBorderFocusListener(
            owner = this,
            focusGained = { border = focusedBorder },
            focusLost = { border = unfocusedBorder }))

        // Add all components to the main panel
        // Use a single main panel with the splitter
        val mainPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(splitter)
            add(bottomPanel)

        }

        // The main panel goes in BorderLayout.CENTER, so it fills this panel.
        add(mainPanel, BorderLayout.CENTER)

        // Add focus border like CodeEditTextArea
        border = if (isFocusOwner) focusedBorder else unfocusedBorder

        // Runs after modelPickPanel is chosen and its model listener is attached, so the first
        // load also updates the context references.
        loadModel()

        toolsButton.isVisible = shouldShowToolsButton()
    }

    /**
     * Passed to textInputArea as its afterSubmit callback. The body is empty, so a submit triggers
     * no extra step here.
     */
    protected fun afterSubmit() {

    }

    internal fun clearContext() {

        // Clears the text and every reference. It also resets the AGENT image counter, so
        // numbering of pasted images restarts.
        textInputArea.text = ""
        contextPanel.removeAllReferences()

        ImagePasteUtil.resetImageCounter(UiKindType.AGENT)
    }

    internal fun addAllOpenFiles() {
        // Adds a reference for each file in project.openFiles.
        project.openFiles.forEach { file ->
            contextPanel.addReference(project, file)
        }
    }

    // Wide enough for both the working set and the bottom toolbar; height comes from super.preferredSize
    override fun getPreferredSize(): Dimension {
        // Example: a working set 300 wide and a toolbar 420 wide give a preferred width of 420.
        val uiFullWidthWhenLaidHorizontally =
            maxOf(workingSetPanel.preferredWidth, bottomPanel.preferredWidth)

        return Dimension(uiFullWidthWhenLaidHorizontally, super.getPreferredSize().height)
    }

    private fun isAgentMode(): Boolean {
        return currentChatModeKind == ChatMode.Agent
    }
    private fun isAskMode(): Boolean {
        return currentChatModeKind == ChatMode.Ask
    }


    private fun shouldShowToolsButton(): Boolean {
        // Without custom agents, show the button only in agent mode
        if (!FeatureFlagManager.isCustomAgentEnabled) {
            // Without custom agents, only the legacy Agent mode shows the button.
            return isAgentMode()
        }
        
        // When custom agent is enabled, check the current chat mode
        val chatModeService = project.service<ChatModeService>()
        // Reads the service's current mode value at call time, not a cached copy.
        val currentChatMode = chatModeService.currentMode.value
        
        // If it's a built-in chat mode, show only for agent mode
        return if (currentChatMode.isBuiltIn) {
            // For built-in modes the button shows only when the id matches the built-in Agent id.
            currentChatMode.id == ChatModeService.BuiltInChatModes.Agent.id
        } else {
            // For custom modes, always show tools button
            true
        }
    }

    override fun addNotify() {
        super.addNotify()
        // Restores the text mirrored into inputManager by the init document listener. This
        // replaces whatever the text area held before the panel was added.
        textInputArea.text= inputManager.input
    }

    private fun refreshInputPanel(){
        toolsButton.isVisible = shouldShowToolsButton()

        // Computed before the override below. The override changes the selected model, not which
        // picker is active.
        val newModelPickPanel = if (isAgentMode()) modelPickPanelForAgent else if (isAskMode()) modelPickPanelForAsk else null
        val chatMode = currentChatModeNew
        if ( chatMode != null) {
           val model = chatMode.model 
           if (model != null) {
                // An empty model name, for example from blank input, raises a warning and skips
                // the override.
                val (modelName , providerName) =  parseModel(model)
                if (modelName.isEmpty()) {
                    CopilotNotificationUtils.showWarning(project, "Invalid model format: $model")
                } else {
                    val newModel: CopilotModel? = 
                        if (providerName != null && providerName.isNotEmpty() && providerName.lowercase() != "copilot") {
                            byokModelService.getBYOKRegisteredCopilotModelByName(modelName, providerName)
                        } else {
                            copilotModelService.getChatCopilotModelByModelName(modelName)
                        }
                    
                    if (newModel != null) {
                        // The found model becomes the default for the CHAT_PANEL scope, and
                        // loadModel then reloads whichever picker is active.
                        copilotModelService.setDefaultModel(ModelScope.CHAT_PANEL, newModel)
                        loadModel()
                    } else {
                        CopilotNotificationUtils.showWarning(project, "Model with name $modelName and provider $providerName not found")
                    }
                }
           } 
        }
        // Load the model
        newModelPickPanel?.loadModel()

        // When the picker is unchanged, the method returns here, so the MCP collector below is not
        // restarted.
        if (modelPickPanel == newModelPickPanel) {
            return  // No change, so no need to update UI
        }
        // The old picker is removed before the new one is added, so column 1 never holds two
        // pickers.
        modelPickPanel?.let { bottomPanel.remove(it) }
        modelPickPanel = newModelPickPanel
        modelPickPanel?.let {
            bottomPanel.add(newModelPickPanel, createConstraints(1))
        }
        bottomPanel.revalidate()
        bottomPanel.repaint()

        // Subscribe to MCP tools changes to update the log button
        mcpToolsJob?.cancel()
        // Cancels the previous collector first, so only one collector updates the log button at a
        // time.
        mcpToolsJob = coroutineScope.launch {
            mcpToolsService.mcpTools.collect { servers ->
                ApplicationManager.getApplication().invokeLater {
                    updateMcpLogButton(servers)
                }
            }
        }
    }

    private fun parseModel(input: String): Pair<String, String?> {
        // Group 1 lazily takes text up to an optional trailing "(provider)" made of word
        // characters and hyphens. For example, "my-model (custom-provider)" gives "my-model" and
        // "custom-provider", and "my-model" alone gives "my-model" and null. Empty input has no
        // match and returns "" and null.
        val regex = Regex("""([^(]+?)(?:\s*\(([\w-]+)\))?$""")
        val matchResult = regex.find(input)

        return if (matchResult != null) {
            val modelName = matchResult.groupValues[1].trim()
            val provider = matchResult.groupValues[2].takeIf { it.isNotEmpty() }
            modelName to provider
        } else {
            "" to null
        }
    }

    /**
     * Discarded events are ignored. The mode is recorded on the calling thread at once, and the UI
     * refresh is queued on the EDT. If the event is discarded later, the onDiscarded callback
     * restores the previous mode and refreshes again.
     */
    override fun onChatModeChanged(event: ChatModeChangeEvent) {
        if  (event.discarded) {  return }
        currentChatModeKind = event.newMode
        // Execute on EDT
        runInEdt {
            refreshInputPanel()
        }
        event.onDiscarded {
            currentChatModeKind = it
            runInEdt {
                refreshInputPanel()
            }
        }
    }

    override fun onChatModeChanged(event: com.github.cyvotia.agent.chatMode.ChatModeChangeEvent) {
        if  (event.discarded) {  return }
        currentChatModeNew = event.newMode
        // currentChatModeKind holds the legacy form, so isAgentMode and isAskMode work for both
        // event types.
        currentChatModeKind = event.newMode.convertToLegacyChatMode()
        // Execute on EDT
        runInEdt {
            refreshInputPanel()
        }
        event.onDiscarded {
            // The revert restores both the mode and its legacy kind.
            currentChatModeNew = it
            currentChatModeKind = it.convertToLegacyChatMode()
            runInEdt {
                refreshInputPanel()
            }
        }
    }

    /**
     * Custom focus traversal policy that makes the text input area the default focused component
     */
    private inner class FocusTraversalPolicy : LayoutFocusTraversalPolicy() {
        /**
         * Asks the parent policy for a default inside textInputArea only when the container is
         * this panel, so focus starts in the text area. Other containers get the standard
         * layout-order default.
         */
        override fun getDefaultComponent(aContainer: Container?): Component? {
            // For this panel, default to the text input area
            return if (aContainer == this@CopilotAgentInputPanelBase) {
                super.getDefaultComponent(textInputArea)
            } else super.getDefaultComponent(aContainer)
        }
    }


}
