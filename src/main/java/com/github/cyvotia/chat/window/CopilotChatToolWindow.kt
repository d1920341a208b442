/*
 * Chooses what the Copilot chat tool window shows and rebuilds its single "Chat" content to match.
 * The preconditions, auth status and feature flag subscriptions all end in updateUi. updateUi
 * picks a content type from authStatus and preconditions and builds a two-slot array: slot 0 is
 * "AskAndAgent" and slot 1 is "Edit". replaceContent then puts those components into
 * contentContainer on the tool window manager's queue. onCopilotReady replaces the edit session
 * manager and hooks the focus and content-ready listeners. Chat mode events switch the visible
 * slot, and the switch is rolled back if the event is discarded.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.edit.input.EditUserMessageListener
import com.github.cyvotia.agent.edit.session.EditSession
import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.agent.edit.session.EditSessionManager
import com.github.cyvotia.agent.edit.session.listener.EditSessionCreateRequestListener
import com.github.cyvotia.agent.edit.session.listener.EditSessionLoadRequestListener
import com.github.cyvotia.agent.edit.window.actions.NewEditConversationAction
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.auth.chatInformationalPanel
import com.github.cyvotia.chat.auth.PanelType
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.conversation.agent.tool.ToolRegistryProvider
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.input.ChatModeChangeEvent
import com.github.cyvotia.chat.input.ChatModeChangeListener
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.precondition.ChatPreconditions
import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel
import com.github.cyvotia.chat.precondition.ChatPreconditionsService
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.subscribe
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.isFailedToGetToken
import com.github.cyvotia.status.isNotAuthorized
import com.github.cyvotia.status.isNotSignedIn
import com.github.cyvotia.status.isReady
import com.github.cyvotia.status.isTokenInvalid
import com.github.cyvotia.status.isUnknown
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.messages.MessageBusConnection

import javax.swing.JComponent
import javax.swing.SwingUtilities

import com.github.cyvotia.agent.chatMode.ChatModeChangeListener as AgentChatModeChangeListener

/**
 * The log and preconditionService defaults can be swapped for substitutes through the constructor.
 * init registers this panel as a child of CopilotPluginService, so dispose() and cleanup() run
 * when that service is disposed.
 */
class CopilotChatToolWindow(
    private val toolWindow: ToolWindow,
    private val log: Logger = GitHubLogger(CopilotChatToolWindow::class.java),
    private val preconditionService: ChatPreconditionsService = ChatPreconditionsService(),
) : SimpleToolWindowPanel(true), DumbAware,
    EditSessionCreateRequestListener, EditSessionLoadRequestListener, UserMessageListener, EditUserMessageListener,
    EntryPointListener, ChatModeChangeListener, AgentChatModeChangeListener,
    ShowChatToolWindowsListener, Disposable {
    /**
     * preconditions and authStatus start at the same values that cleanup() restores, so a
     * cleaned-up window is back in its initial state.
     */
    private var preconditions: ChatPreconditions = ChatPreconditions.UNKNOWN
    internal var authStatus: CopilotAuthStatus = CopilotAuthStatus.NotSignedIn
    /**
     * Holds the last content type that was actually swapped in. null means nothing has been
     * swapped in yet, so updateUi's "same type" shortcut cannot skip the first replacement.
     */
    private var currentContentType: ContentType? = null
    /**
     * Stays null until onCopilotReady runs. Every use is null-safe, so edit-session calls do
     * nothing until then.
     */
    private var editSessionManager: EditSessionManager? = null
    private var agentSessionManager: CopilotAgentSessionManager? = null
    /**
     * Kept so that onCopilotReady can disconnect the previous subscription before making a new
     * one.
     */
    private var focusToolWindowSubscription: MessageBusConnection? = null
    /**
     * Kept so that onCopilotReady can remove the previous listener from the content manager before
     * adding a new one. Otherwise each readiness event would stack another listener.
     */
    private var contentReadyListener: ContentManagerListener? = null

    /**
     * contentContainer keeps the components by content name. beforeShowContent runs before each
     * switch between names, and returning false cancels the switch.
     */
    private val contentContainer = object : CopilotChatSessionPanel() {
        override fun beforeShowContent(prevContentName: String, contentName: String): Boolean {
            val isBetweenEditsAndAgent = isSwitchingBetweenEditsAndAgent(prevContentName, contentName)

            // The dialog appears only if all three hold: content is ready, Edit is on one side of
            // the switch, and the tab being left has pending changes. Anything else switches
            // without asking.
            if (this@CopilotChatToolWindow.isContentReady && isBetweenEditsAndAgent && hasPendingChanges(prevContentName)) {
                // YES and NO match the first two buttons of showConfirmDiscardChanges: "Accept and
                // Continue" and "Discard and Continue". CANCEL blocks the switch.
                when (showConfirmDiscardChanges(prevContentName)) {
                    Messages.YES -> {
                        acceptAllChanges(prevContentName)
                    }

                    Messages.NO -> {
                        discardAllChanges(prevContentName)
                    }

                    Messages.CANCEL -> {
                        return false
                    }
                }
            }

            // Runs later on the application queue, so the name is checked when the queued task
            // runs, not during this callback. The input panel is focused only when Edit is
            // showing.
            ApplicationManager.getApplication().invokeLater {
                if (this.currentContentName == "Edit") {
                    editSessionManager?.currentEditSessionController
                        ?.component
                        ?.editSessionComponent
                        ?.focusInputPanel()
                }
            }
            return true
        }
    }

    /**
     * Volatile because it is set inside SwingUtilities.invokeLater and read from
     * beforeShowContent. The private setter limits writes to this class: the content-ready
     * listener sets it true, and cleanup sets it false.
     */
    @Volatile
    var isContentReady = false
        private set
    /**
     * Set by either chat mode handler and cleared only by cleanup. While true, replaceContents
     * selects the content that changed instead of always selecting AskAndAgent.
     */
    private var isChatModeDirty = false

    companion object {
        /**
         * The id that both onChatModeChanged handlers pass to ToolWindowManager to find this tool
         * window.
         */
        const val ID = "GitHub Copilot Chat"
    }

    /**
     * Falls back to the current project, or else to the platform-utils project, when the tool
     * window's project is disposed or is the default project. If both lookups give null, the !!
     * throws a NullPointerException.
     */
    private val project: Project
        get() = when {
            toolWindow.project.isDisposed || toolWindow.project.isDefault ->
                (ApplicationUtil.findCurrentProject() ?: com.github.cyvotia.platform.utils.project)!!

            else -> toolWindow.project
        }

    init {
        // The agent session manager is fetched eagerly from the project. The edit session manager
        // waits for onCopilotReady.
        agentSessionManager = toolWindow.project.service<CopilotAgentSessionManager>()

        // Must happen before the connect(this) below, because that connection uses this panel as
        // its parent disposable.
        Disposer.register(CopilotPluginService.getInstance(), this)

        subscribeToPreconditions()
        subscribeToAuthStatus()
        subscribeToFeatureFlagChanges()

        EditSessionCreateRequestListener.register(this)
        EditSessionLoadRequestListener.register(this)
        UserMessageListener.register(this)
        EditUserMessageListener.register(this)
        EntryPointListener.register(this)

        // editSessionManager has not been assigned yet at this point, so the action receives
        // whatever the null-safe chain yields here, which is null.
        ActionManager.getInstance().replaceAction(
            "copilot.newEditSession",
            NewEditConversationAction(editSessionManager?.currentEditSessionController)
        )

        // connect(this) makes the connection end when this panel is disposed. All three topics are
        // delivered to this instance's overrides.
        toolWindow.project.messageBus.connect(this).apply {
            subscribe(ChatModeChangeListener.TOPIC, this@CopilotChatToolWindow)
            subscribe(AgentChatModeChangeListener.TOPIC, this@CopilotChatToolWindow)
            subscribe(ShowChatToolWindowsListener.TOPIC, this@CopilotChatToolWindow)
        }
    }

    override fun onUserMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
        confirmation: ConfirmationResponse?,
        ignoredSkills: List<String>?,
        model: ModelId?
    ) {
        // Only opens the tool window when the agent session manager belongs to this window's
        // project.
        if (agentSessionManager?.project == toolWindow.project) {
            showToolWindow()
        }
    }

    override fun onUserMessage(content: String, editSession: EditSession, model: ModelId?) {
        // The project comes from a chain of nullable links. If any link is null, the result is
        // null, and null never equals toolWindow.project.
        val project = editSession.controller?.editSessionManager?.project
        if (project == toolWindow.project) {
            showToolWindow()
        }
    }

    override fun onEntryPoint(content: String, project: Project?) {
        // A null project never matches, so entry points without a project do not open this window.
        if (project == toolWindow.project) {
            showToolWindow()
        }
    }

    override fun onEditSessionCreateRequest(project: Project?) {
        // The when on toolWindow.project acts as an equality check. On a match it creates a new
        // edit session and refreshes the UI through setCurrentEditSession.
        when (toolWindow.project) {
            project -> editSessionManager?.let { setCurrentEditSession(it.newEditSession()) }
        }
    }

    override fun onSessionLoadRequest(
        project: Project?,
        editSession: EditSession
    ) {
        // A request for another project is ignored here, so only the matching window loads the
        // session.
        when (toolWindow.project) {
            project -> {
                log.trace("Loading edit session: ${editSession.id}")
                loadEditSession(editSession)
            }
        }
    }

    /**
     * Switches the manager's current controller only when the session id differs. It always calls
     * setEditSession on the found controller. If no controller is found, only the reset step runs,
     * and it does nothing on null. onSessionLoadRequest never passes reset = true.
     */
    private fun loadEditSession(editSession: EditSession, reset: Boolean = false) {
        if (editSessionManager != null) {
            val controller = editSessionManager?.getControllerForEditSession(editSession)
            if (controller != null) {
                if (editSessionManager?.currentEditSessionController?.session?.id != controller.session.id) {
                    log.trace("Setting current edit session to: ${editSession.id}")
                    editSessionManager?.currentEditSessionController = controller
                    // This reads the field that was just assigned, so the toolbar is replaced on
                    // the new controller's component.
                    editSessionManager?.currentEditSessionController
                        ?.component
                        ?.editSessionComponent
                        ?.replaceToolbarForController(controller)

                    setCurrentEditSession(controller)
                }
                controller.component.setEditSession()
            }
            if (reset)
                controller?.reset()
        }
    }

    /**
     * An application-level connection without a parent, so it is registered under this panel for
     * disposal. The tool registry is initialised only when agent mode is on and auth is Ready.
     * updateUi runs on every flag change.
     */
    private fun subscribeToFeatureFlagChanges() {
        val subscription =
            ApplicationManager.getApplication().messageBus.connect().apply {
                subscribe(
                    CopilotFeatureFlagsListener.TOPIC,
                    CopilotFeatureFlagsListener { featureFlags ->
                        val isAgentModeEnabled = featureFlags.isAgentModeEnabled
                        if (isAgentModeEnabled && (authStatus is CopilotAuthStatus.Ready)) {
                            ToolRegistryProvider.initialize()
                        }
                        updateUi()
                    })
            }

        Disposer.register(this, subscription)
    }

    /**
     * Each update stores the new preconditions and refreshes the UI. Unsubscribing is tied to
     * CopilotPluginService and the platform-utils project, not to this panel's disposal.
     */
    private fun subscribeToPreconditions() {
        val subscription = preconditionService.subscribeToPreconditions {
            preconditions = it
            updateUi()
        }

        CopilotPluginService.register(com.github.cyvotia.platform.utils.project) {
            subscription.unsubscribe()
        }
    }

    private fun subscribeToAuthStatus() {
        // Preconditions are refreshed before the new status is applied. onCopilotReady runs before
        // authStatus is assigned, so the updateUi it triggers still sees the old status. The
        // updateUi queued below runs afterwards and sees both the new status and the new manager.
        val subscription = subscribeToCopilotAuthStatus { status ->
            preconditionService.refreshPreconditions {
                // The plug-in may have been unloaded, its tool window with it, while they were refreshed.
                if (toolWindow.isDisposed) return@refreshPreconditions
                if (status is CopilotAuthStatus.Ready) {
                    onCopilotReady(status.user)
                }
                authStatus = status

                ApplicationManager.getApplication().invokeLater {
                    updateUi()
                }
            }
        }

        CopilotPluginService.register(com.github.cyvotia.platform.utils.project) {
            subscription.unsubscribe()
        }
    }

    internal fun onCopilotReady(user: GitHubUser) {
        val currentProject = project
        // The previous manager is disposed before being replaced, so sign-ins that repeat never
        // keep two managers alive.
        editSessionManager?.dispose()
        editSessionManager = EditSessionManager(currentProject, user).apply {
            setCurrentEditSession(currentEditSessionController)
            // the field still holds the previous manager until this block returns, so use the new one
            currentEditSessionController.component.editSessionComponent.inputPanel.loadModel()
        }

        // A missing flag set counts as agent mode disabled.
        val isAgentModeEnabled = FeatureFlagManager.featureFlags?.isAgentModeEnabled ?: false
        if (isAgentModeEnabled) {
            ToolRegistryProvider.initialize()
        }

        // Disconnects before subscribing again, so only one focus listener is active. The listener
        // receives the manager that was just built.
        focusToolWindowSubscription?.disconnect()
        focusToolWindowSubscription = currentProject.subscribe(
            ToolWindowManagerListener.TOPIC,
            FocusToolWindowManagerListener(editSessionManager)
        )

        // The new listener marks content as ready once the container holds as many contents as
        // CopilotChatContentNames lists. The flag is set on the Swing queue, and only cleanup
        // clears it again.
        contentReadyListener?.let { toolWindow.contentManager.removeContentManagerListener(it) }
        contentReadyListener = object : ContentManagerListener {
            override fun contentAdded(event: ContentManagerEvent) {
                if (contentContainer.contents.size == CopilotChatContentNames.getAllContentNames().size) {
                    SwingUtilities.invokeLater {
                        this@CopilotChatToolWindow.isContentReady = true
                    }
                }
            }
        }.also { toolWindow.contentManager.addContentManagerListener(it) }
    }

    /**
     * Synchronized because it is called from subscription callbacks as well as from the UI thread.
     * The checks run in priority order. For example, Ready auth with failing preconditions gives
     * PRECONDITIONS, because the check on the preconditions line comes before the CHAT_AND_EDITS
     * check.
     */
    internal fun updateUi() = synchronized(this) {
        val newContentType = when {
            authStatus.isNotSignedIn || authStatus.isTokenInvalid || authStatus.isFailedToGetToken -> ContentType.SIGN_IN
            authStatus.isNotAuthorized -> ContentType.UNAUTHORIZED
            preconditions.status().isNotOk() -> ContentType.PRECONDITIONS
            authStatus.isUnknown -> ContentType.LOADING
            authStatus.isReady && preconditions.status().isOk() -> ContentType.CHAT_AND_EDITS
            else -> ContentType.LOADING
        }

        val preconditionsPanel = ChatPreconditionsPanel(
            preconditions, preconditionService
        )

        // A missing manager gives a loading placeholder. A component that currentContent already
        // shows gives null. null tells replaceContentWhenAgentEnabled to keep the previous Edit
        // component.
        val editsComponent = editSessionManager?.currentEditSessionController?.component
        val editsPanel = when {
            null == editsComponent -> chatInformationalPanel(PanelType.LoadingPanel)
            currentContent() != editsComponent -> editsComponent
            else -> null
        }

        // Same rule as editsPanel, applied to the AskAndAgent slot.
        val agentComponent = agentSessionManager?.component
        val askAndAgentPanel = when {
            null == agentComponent -> chatInformationalPanel(PanelType.LoadingPanel)
            currentContent() != agentComponent -> agentComponent
            else -> null
        }

        // PRECONDITIONS and CHAT_AND_EDITS are matched before the same-type shortcut, so they
        // rebuild on every call. LOADING, SIGN_IN and UNAUTHORIZED are rebuilt only when the type
        // changes. For example, a second LOADING update creates no new panels.
        val newContents: Array<JComponent?>? = when {
            newContentType.isPreconditions() -> arrayOf(preconditionsPanel, preconditionsPanel)
            newContentType.isChatAndEdits() -> arrayOf(askAndAgentPanel, editsPanel)
            currentContentType != null && currentContentType == newContentType -> null
            newContentType.isLoading() -> arrayOf(
                chatInformationalPanel(PanelType.LoadingPanel),
                chatInformationalPanel(PanelType.LoadingPanel)
            )
            newContentType.isSignIn() -> arrayOf(
                chatInformationalPanel(PanelType.SignInPanel),
                chatInformationalPanel(PanelType.SignInPanel)
            )
            newContentType.isUnauthorized() -> arrayOf(
                chatInformationalPanel(PanelType.UnauthorizedPanel),
                chatInformationalPanel(PanelType.UnauthorizedPanel)
            )
            else -> null
        }

        // currentContentType is recorded only when something is actually replaced.
        newContents?.let {
            currentContentType = newContentType
            replaceContent(newContents)
        }
    }

    /**
     * Does nothing when the window or its project is disposed, or when the window is already
     * visible.
     */
    private fun showToolWindow() {
        if (!toolWindow.isDisposed && !toolWindow.project.isDisposed && !toolWindow.isVisible) {
            toolWindow.show()
        }
    }

    /**
     * The component of the content manager's first content, or null when it has no contents.
     */
    private fun currentContent(): JComponent? = toolWindow.contentManager.contents.firstOrNull()?.component

    /**
     * Callers rely on this call to rebuild content through updateUi. updateUi reads the current
     * controller from editSessionManager itself.
     */
    private fun setCurrentEditSession(editSessionController: EditSessionController?) {
        updateUi()
    }

    @Suppress("ktlint:standard:max-line-length")
    private fun replaceContent(components: Array<JComponent?>) {
        // A NullPointerException thrown while scheduling the replacement is logged as a warning
        // rather than propagated.
        try {
            val contentFactory = ContentFactory.getInstance()

            when {
                // A disposed window or project only produces a debug log. Otherwise the swap is
                // queued with the tool window manager's invokeLater.
                toolWindow.isDisposed -> log.debug("can not replace content, tool window has been disposed")
                toolWindow.project.isDisposed -> log.debug("can not replace content, project has been disposed")
                else -> ToolWindowManager.getInstance(toolWindow.project).invokeLater {
                    val contentManager = toolWindow.contentManager
                    replaceContentWhenAgentEnabled(contentFactory, contentManager, components)
                }
            }
        } catch (e: NullPointerException) {
            log.warn("Failed to replace content in Copilot Chat tool window", e)
        }
    }

    private fun replaceContentWhenAgentEnabled(
        contentFactory: ContentFactory,
        contentManager: ContentManager,
        components: Array<JComponent?>,
    ) {
        // Index 0 becomes "AskAndAgent" and index 1 becomes "Edit". A null slot reuses the
        // container's previous component under that key, and the entry is dropped if there was
        // none. For example, [agentComponent, null] keeps the earlier Edit component.
        val lastContents = contentContainer.contents
        val newContents = components.mapIndexedNotNull { index, component ->
            val key = when (index) {
                0 -> "AskAndAgent"
                1 -> "Edit"
                else -> "Unknown Component $index"
            }

            key to (component ?: lastContents[key] ?: return@mapIndexedNotNull null)
        }.toMap()

        replaceContents(contentFactory, contentManager, newContents)
    }

    private fun replaceContents(
        contentFactory: ContentFactory,
        contentManager: ContentManager,
        newContents: Map<String, JComponent>,
    ) {
        // Sets the tool window component's client property named HideIdLabel to "true" before the
        // content is rebuilt.
        toolWindow.component.putClientProperty("HideIdLabel", "true")

        // Captured before replaceContents so that old and new components can be compared below.
        val lastContents = contentContainer.contents
        contentContainer.replaceContents(newContents)

        val selectedContentName = if (isChatModeDirty) {
            // Picks the first name, in getAllContentNames order, whose component changed. If
            // nothing changed, it falls back to AskAndAgent.
            CopilotChatContentNames.getAllContentNames().firstOrNull { lastContents[it] != newContents[it] } ?: "AskAndAgent"
        } else {
            "AskAndAgent"
        }

        contentContainer.showContent(selectedContentName)
        // Old contents are removed before the container is added again as a single "Chat" content.
        // Adding it fires contentAdded, which the listener from onCopilotReady checks.
        contentManager.removeAllContents(true)
        val content = contentFactory.createContent(contentContainer, "Chat", false)
        contentManager.addContent(content)
        contentManager.setSelectedContent(content)
    }

    /**
     * Disposes the edit manager and then the agent manager, and resets every field to its initial
     * value. Exceptions are logged, not rethrown, so dispose() always returns.
     */
    private fun cleanup() {
        try {
            log.debug("CopilotChatToolWindow cleanup started")

            focusToolWindowSubscription?.disconnect()
            editSessionManager?.dispose()
            agentSessionManager?.dispose()

            editSessionManager = null
            agentSessionManager = null
            focusToolWindowSubscription = null
            isContentReady = false
            currentContentType = null
            authStatus = CopilotAuthStatus.NotSignedIn
            preconditions = ChatPreconditions.UNKNOWN
            isChatModeDirty = false

            log.debug("CopilotChatToolWindow cleanup completed")
        } catch (e: Exception) {
            log.error("Error during CopilotChatToolWindow cleanup", e)
        }
    }

    /**
     * Routes by content name. Any name other than Edit or AskAndAgent, or a missing manager or
     * controller, counts as no pending changes.
     */
    internal fun hasPendingChanges(contentName: String): Boolean {
        return when (contentName) {
            "Edit" -> editSessionManager?.currentEditSessionController?.hasPendingChanges() ?: false
            "AskAndAgent" -> agentSessionManager?.currentSessionController?.hasPendingChanges() ?: false
            else -> false
        }
    }

    /**
     * Unknown names or missing controllers leave all changes untouched.
     */
    internal fun discardAllChanges(contentName: String) {
        when (contentName) {
            "Edit" -> editSessionManager?.currentEditSessionController?.discardAllChanges()
            "AskAndAgent" -> agentSessionManager?.currentSessionController?.discardAllChanges()
        }
    }

    /**
     * Uses the same name routing as discardAllChanges, so both act on the same controller.
     */
    internal fun acceptAllChanges(contentName: String) {
        when (contentName) {
            "Edit" -> editSessionManager?.currentEditSessionController?.acceptAllChanges()
            "AskAndAgent" -> agentSessionManager?.currentSessionController?.acceptAllChanges()
        }
    }

    /**
     * Returns Messages.YES, NO or CANCEL for the three buttons in that order, and
     * beforeShowContent branches on these.
     */
    internal fun showConfirmDiscardChanges(tabName: String): Int {
        return Messages.showYesNoCancelDialog(
            "You have unsaved changes in the current $tabName tab. Do you want to discard them and switch to the new tab?",
            "Pending Changes",
            "Accept and Continue",
            "Discard and Continue",
            "Cancel",
            Messages.getWarningIcon()
        )
    }

    /**
     * True only when Edit is on one side and the two names differ. ("AskAndAgent", "Edit") gives
     * true, while ("Edit", "Edit") and ("AskAndAgent", "AskAndAgent") give false.
     */
    internal fun isSwitchingBetweenEditsAndAgent(prevContentName: String, currContentName: String): Boolean {
        return (prevContentName == "Edit" || currContentName == "Edit")
            && (currContentName != prevContentName)
    }

    /**
     * Ask and Agent both map to the AskAndAgent slot. The callback passed to showContent discards
     * the event. If the event is discarded and the panel still shows the desired name, the old
     * name is shown again.
     */
    override fun onChatModeChanged(event: ChatModeChangeEvent) {
        if (event.discarded) {
            return
        }

        isChatModeDirty = true
        val newMode = event.newMode
        val toolWindow = ToolWindowManager.getInstance(this.toolWindow.project).getToolWindow(ID)
        val contentManager = toolWindow?.contentManager ?: return
        // Works on the panel inside the first content. The safe cast yields null for any other
        // component, and then nothing is switched.
        val lastContent = contentManager.contents.firstOrNull()?.component as? CopilotChatSessionPanel

        val desiredContentName = when (newMode) {
            ChatMode.Ask -> "AskAndAgent"
            ChatMode.Edit -> "Edit"
            ChatMode.Agent -> "AskAndAgent"
        }
        val oldContentName = lastContent?.currentContentName

        runInEdt {
            lastContent?.showContent(desiredContentName) {
                event.discard()
            }
        }
        event.onDiscarded {
            if (oldContentName != null && desiredContentName == lastContent?.currentContentName) {
                runInEdt {
                    lastContent?.showContent(oldContentName)
                }
            }
        }
    }

    /**
     * Converts the agent-package mode to the legacy ChatMode and then follows the same
     * switch-and-rollback flow as the other handler.
     */
    override fun onChatModeChanged(event: com.github.cyvotia.agent.chatMode.ChatModeChangeEvent) {
        if (event.discarded) {
            return
        }

        isChatModeDirty = true
        val newMode = event.newMode.convertToLegacyChatMode()
        val toolWindow = ToolWindowManager.getInstance(this.toolWindow.project).getToolWindow(ID)
        val contentManager = toolWindow?.contentManager ?: return
        val lastContent = contentManager.contents.firstOrNull()?.component as? CopilotChatSessionPanel

        val desiredContentName = when (newMode) {
            ChatMode.Ask -> "AskAndAgent"
            ChatMode.Edit -> "Edit"
            ChatMode.Agent -> "AskAndAgent"
        }
        val oldContentName = lastContent?.currentContentName

        runInEdt {
            lastContent?.showContent(desiredContentName) {
                event.discard()
            }
        }
        event.onDiscarded {
            if (oldContentName != null && desiredContentName == lastContent?.currentContentName) {
                runInEdt {
                    lastContent?.showContent(oldContentName)
                }
            }
        }
    }

    /**
     * All teardown happens in cleanup(), which runs when CopilotPluginService disposes this panel.
     */
    override fun dispose() {
        cleanup()
    }

    /**
     * Reached through ShowChatToolWindowsListener on the project bus. It follows the same
     * visibility checks as the message listeners.
     */
    override fun showChatToolWindow() {
        showToolWindow()
    }
}
