package com.github.cyvotia.agent.edit.session

import com.github.cyvotia.agent.edit.input.EditUserMessageListener
import com.github.cyvotia.agent.edit.input.EntryPointListener
import com.github.cyvotia.agent.edit.message.EditMessage
import com.github.cyvotia.agent.edit.message.workingSet.toFileEditReferences
import com.github.cyvotia.agent.edit.session.persistence.EditSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.editSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.getLastActiveSession
import com.github.cyvotia.agent.edit.session.persistence.toEditSession
import com.github.cyvotia.agent.edit.session.persistence.toPersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.toPersistedEditTurns
import com.github.cyvotia.agent.edit.workingSet.EditFileInWorkingSetAdditionListener
import com.github.cyvotia.agent.edit.workingSet.EditFileInWorkingSetRemovalListener
import com.github.cyvotia.agent.edit.workingSet.FileInWorkingSetComponent
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.session.persistence.Client
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.onDisposed
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.getApplication
import com.intellij.util.messages.MessageBusConnection

/**
 * The EditSessionManager class manages the edit sessions of a single [Project]. This includes creating
 * new edit sessions, listening for user messages and entry points, and keeping track of the current
 * working set of files.
 *
 * @param project The [Project] with which this EditSessionManager is associated.
 * @param user The [GitHubUser] whose sessions are managed.
 * @param client The [Client] stored with persisted sessions.
 * @param log The [Logger] used for logging messages.
 * @param copilotModelService The [CopilotModelService] passed to the session controllers.
 */
internal class EditSessionManager(
    override val project: Project,
    private val user: GitHubUser,
    private val client: Client = Client(),
    private val log: Logger = GitHubLogger(EditSessionManager::class.java),
    private val copilotModelService: CopilotModelService = CopilotModelService(),
) : SessionManager,
    EditUserMessageListener,
    EditFileInWorkingSetAdditionListener,
    EditFileInWorkingSetRemovalListener,
    EntryPointListener {

    /**
     * Resolved from the project on every access rather than cached.
     */
    private val persistenceService: EditSessionPersistenceService
        get() = project.editSessionPersistenceService()

    private val editSessionsControllers: MutableList<EditSessionController> = mutableListOf()
    /**
     * Holds the ids of locked sessions. A session is locked exactly when its id is in this set.
     */
    private val editSessionLocks: MutableSet<String> = mutableSetOf()
    private val lockListeners: MutableList<EditLockListener> = mutableListOf()
    private val unlockListeners: MutableList<EditUnlockListener> = mutableListOf()

    /**
     * Initialised during construction, so editSessionsControllers must be declared above it,
     * because newEditSessionController adds to that list. The listener connections below are still
     * null at this point.
     */
    var currentEditSessionController = getOrCreateEditSession()

    /**
     * A snapshot of the flag. The feature flag listener compares against it to detect a real
     * change.
     */
    private var isCustomAgentEnabled: Boolean = FeatureFlagManager.isCustomAgentEnabled

    /**
     * Registered in property initialisers, so callbacks can arrive as soon as construction
     * finishes. Nullable so dispose can use safe calls.
     */
    private var messageListener: MessageBusConnection? = EditUserMessageListener.register(this)
    private var entryPointListener: MessageBusConnection? = EntryPointListener.register(this)
    private var fileInWorkingSetAdditionListener: MessageBusConnection? =
        EditFileInWorkingSetAdditionListener.register(this)
    private var fileInWorkingSetRemovalListener: MessageBusConnection? =
        EditFileInWorkingSetRemovalListener.register(this)

    private var featureFlagListener: MessageBusConnection? = null

    init {
        project.onDisposed {
            dispose()
        }

        // This connection is to the application bus, not the project bus, so it outlives the
        // project. It is kept in featureFlagListener so dispose disconnects it.
        getApplication().messageBus.connect().apply {
            subscribe(
                CopilotFeatureFlagsListener.TOPIC,
                CopilotFeatureFlagsListener { _ ->
                    val wasEnabled = isCustomAgentEnabled
                    isCustomAgentEnabled = FeatureFlagManager.isCustomAgentEnabled
                    // Controllers are rebuilt only when the flag value actually flips, not on
                    // every flag update.
                    if (wasEnabled != isCustomAgentEnabled) {
                        invalidateEditSessionControllers()
                    }
                },
            )
            featureFlagListener = this
        }
    }

    /**
     * Disposes of the manager's resources and disconnects listeners.
     *
     * It is called when the project is disposed and ensures that all
     * listeners are disconnected.
     */
    fun dispose() {
        // Each connection is disconnected so no callbacks reach this manager after the project is
        // disposed.
        messageListener?.disconnect()
        entryPointListener?.disconnect()
        fileInWorkingSetAdditionListener?.disconnect()
        fileInWorkingSetRemovalListener?.disconnect()
        featureFlagListener?.disconnect()
    }

    /**
     * Looked up by session id. If no controller exists, one is created and cached without becoming
     * current, so later calls reuse it.
     */
    fun getControllerForEditSession(editSession: EditSession): EditSessionController =
        synchronized(editSessionsControllers) {
            editSessionsControllers.firstOrNull { it.session.id == editSession.id }
                ?: newEditSessionController(editSession, setActive = false)
        }

    /**
     * Called when a file is added to the working set.
     *
     * @param project The project where the addition occurred. If this doesn't match
     * [EditSessionManager.project], the method will return early.
     * @param virtualFile The virtual file that was added to the working set.
     */
    override fun onWorkingSetAddition(
        project: Project,
        virtualFile: VirtualFile,
    ) {
        // Return early if the project doesn't match
        if (this.project != project) return

        // Return early if the virtual file is already in the working set
        if (currentEditSessionController.currentWorkingSet.contains(virtualFile)) return

        // Binary file types never enter the working set.
        if (virtualFile.fileType.isBinary) return

        // Add the virtual file to the working set
        currentEditSessionController.addWorkingSetItem(virtualFile)
    }

    /**
     * Called when a file is removed from the working set.
     *
     * @param fileComponent The component representing the file that was removed from the working set.
     */
    override fun onWorkingSetRemoval(fileComponent: FileInWorkingSetComponent) {
        // Return early if the project doesn't match
        if (project != fileComponent.project) return

        // Remove the file from the working set
        if (currentEditSessionController.currentWorkingSet.contains(fileComponent.virtualFile)) {
            currentEditSessionController.removeWorkingSetItem(fileComponent.virtualFile)
        }
    }

    /**
     * Called when content arrives from an entry point. It is sent to the current edit session.
     *
     * @param content The content to send.
     * @param project The project of the entry point. If this doesn't match
     * [EditSessionManager.project], the method will return early.
     */
    override fun onEntryPoint(
        content: String,
        project: Project?,
    ) {
        // A null project never matches, so such entry points are ignored.
        if (this.project != project) return

        // Opens the chat tool window only when it exists and is hidden. A missing window is left
        // alone.
        ensureEditWindowIsOpen()
        // Sent without a working set or model, and without cancelling, so it is dropped while the
        // session is locked.
        sendMessage(content, currentEditSessionController.session)
    }

    /**
     * This method checks if the Copilot Chat tool window for the given project is open. If it is not open,
     * it will be opened.
     */
    private fun ensureEditWindowIsOpen() {
        val toolWindow: ToolWindow? = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")
        if (toolWindow?.isVisible == false) {
            toolWindow.show()
        }
    }

    /**
     * Called when a user message is sent to the Copilot chat tool window.
     *
     * @param content The content of the user's message.
     * @param editSession The session from which the user message originated.
     * @param model The ID of the selected model, if any.
     */
    override fun onUserMessage(
        content: String,
        editSession: EditSession,
        model: ModelId?
    ) {
        // Return early if the request is not from the current editSession
        if (editSession.id != currentEditSessionController.session.id) return

        // toList copies the working set, so later additions or removals do not change this
        // message.
        sendMessage(
            content,
            editSession,
            workingSet = currentEditSessionController.currentWorkingSet.toList(),
            model
        )
    }

    /**
     * Sends a message through the session's controller.
     *
     * @param content The message content.
     * @param editSession The edit session from which the message originated.
     */
    private fun sendMessage(
        content: String,
        editSession: EditSession,
        workingSet: List<VirtualFile>? = null,
        model: ModelId? = null,
        cancelActiveResponses: Boolean = false
    ) {
        // If we're not allowed to cancel active responses, but the session is locked, return
        if (isLocked(editSession) && !cancelActiveResponses) return

        if (cancelActiveResponses) {
            editSession.controller?.stopActiveResponses()
        }

        // The session must already have an EditSessionController, otherwise this cast throws.
        val editSessionController = editSession.controller as EditSessionController
        // Clear the previously deleted turns before sending
        editSessionController.clearDeletedTurns()

        val editMessage =
            EditMessage(
                type = ChatMessageType.QUERY,
                user = editSession.user,
                content = content,
                workingSet = workingSet?.toFileEditReferences() ?: emptyList(),
                model = model
            )
        // The placeholder is added to the UI before the request runs, so the progress handler has
        // a component to fill.
        val responsePlaceholder =
            editSessionController.component.editSessionComponent.addUserMessageWithResponsePlaceholder(
                message = editMessage,
            )

        // The user message goes before its response placeholder, the same order used to build the
        // persisted turn.
        editSession.messages.add(editMessage)
        editSession.messages.add(responsePlaceholder.editMessage)

        val progressHandlers =
            listOf(
                UserEditMessageComponentProgressHandler(editMessage),
                CopilotEditMessageComponentProgressHandler(responsePlaceholder, editSessionController),
            )

        // The trailing block persists only the first turn built from the pair. If none is
        // produced, nothing is stored. The write runs on a pooled thread.
        editSessionController.executeRequest(
            request = editMessage,
            middleware = progressHandlers,
        ) {
            // Now we create the user turn
            val turn =
                listOf(editMessage, responsePlaceholder.editMessage)
                    .toPersistedEditTurns(editSession.id)
                    ?.firstOrNull()

            if (turn != null) {
                getApplication().executeOnPooledThread { persistenceService.createTurn(turn) }
            }
        }
    }

    /**
     * Returns the last active editSession or creates a new one.
     */
    private fun getOrCreateEditSession(): EditSessionController {
        // Looks up the last active session for this user's name. If none is found, a new session
        // is created and persisted.
        val lastActiveEditSession =
            persistenceService.getLastActiveSession(user.name)
                ?.toEditSession(project, user)

        return lastActiveEditSession?.let {
            newEditSessionController(it)
        } ?: newEditSession()
    }

    /**
     * Creates and persists a new EditSession and returns its controller.
     */
    fun newEditSession(): EditSessionController {
        log.info("New edit session requested")

        // The session is persisted before its controller exists, so getOrCreateEditSession can
        // find it as last active.
        val editSession = EditSession(project = project, user = user)
        persistenceService.createSession(editSession.toPersistedEditSession(project, client))
        return newEditSessionController(editSession)
    }

    /**
     * Deletes all EditSessions stored in the service.
     */
    override fun deleteAllEditSessions() {
        // Only persisted sessions are deleted here. Controllers held in memory, including the
        // current one, are left as they are.
        persistenceService.deleteAllSessions()
    }

    /**
     * Returns the list of last EditSessions.
     *
     * @param limit The maximum number of sessions to return, or null.
     * @return The list of last EditSessions.
     */
    override fun getEditSessions(limit: Int?): List<EditSession> =
        persistenceService.listSessions(user.name, limit = limit)
            .map { it.toEditSession(project, user) }

    private fun newEditSessionController(
        editSession: EditSession,
        setActive: Boolean = true,
    ): EditSessionController {
        val controller = EditSessionController(this, persistenceService, editSession, copilotModelService)

        // Uses the same lock as invalidateEditSessionControllers, so a clear cannot interleave
        // with an add.
        synchronized(editSessionsControllers) {
            editSessionsControllers.add(controller)

            // If the edit session is active, set it as the current edit session
            if (setActive) {
                currentEditSessionController = controller
                // focus the input panel of the new session
                controller.component.editSessionComponent.focusInputPanel()
            }
        }
        return controller
    }

    override fun deleteEditSession(editSession: EditSession) {
        // Active responses are stopped before the session is destroyed and removed from
        // persistence.
        editSession.controller?.stopActiveResponses()
        editSession.controller?.destroyEditSession()
        persistenceService.deleteSession(editSession.id)
    }

    override fun lockSession(editSession: EditSession) {
        // Listeners run while the lock is held. Re-locking an already locked session still
        // notifies them again.
        synchronized(editSessionLocks) {
            editSessionLocks.add(editSession.id)
            lockListeners.forEach { it.onLock(editSession) }
        }
    }

    override fun unlockSession(editSession: EditSession) {
        synchronized(editSessionLocks) {
            if (isLocked(editSession)) {
                editSessionLocks.remove(editSession.id)
            }
            // Unlock listeners are notified even if the session was not locked.
            unlockListeners.forEach { it.onUnlock(editSession) }
        }
    }

    override fun isUnlocked(editSession: EditSession): Boolean = !isLocked(editSession)

    /**
     * Listeners are never removed, and duplicates are allowed.
     */
    override fun addUnlockListener(editUnlockListener: EditUnlockListener) {
        unlockListeners.add(editUnlockListener)
    }

    override fun addLockListener(editLockListener: EditLockListener) {
        lockListeners.add(editLockListener)
    }

    private fun isLocked(editSession: EditSession): Boolean =
        synchronized(editSessionLocks) { editSession.id in editSessionLocks }

    private fun invalidateEditSessionControllers() {
        synchronized(editSessionsControllers) {
            // Cached controllers are dropped, and the last active session gets a fresh controller
            // as current.
            editSessionsControllers.clear()
            currentEditSessionController = getOrCreateEditSession()
        }
    }
}
