/*
 * Connects one edit session to its chat-style panel and working-set view model, and keeps the
 * session's working set, input text and turn history in step with the UI. Construction registers
 * the controller on the session and builds the component tree. It then replays stored working-set
 * items into the view model and subscribes to the view-model topics, so each add, remove, update
 * or resolve is copied into session.workingSet and persisted on a pooled thread. The working-set
 * mutators below call the view model, not the session, so those subscriptions do the session and
 * storage writes. restoreToMessage records the removed turn ids, which undoRestore later uses to
 * bring those turns back and redraw them.
 */
package com.github.cyvotia.agent.edit.session

import com.github.cyvotia.agent.edit.input.CopilotEditInputWorkingSetViewModel
import com.github.cyvotia.agent.edit.message.EditMessageComponent
import com.github.cyvotia.agent.edit.session.component.EditSessionComponent
import com.github.cyvotia.agent.edit.session.component.EditSessionTransitionalComponent
import com.github.cyvotia.agent.edit.session.persistence.EditSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.toPersistedWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.toPersistedWorkingSetItemState
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.chatSessionsPersistenceService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application

class EditSessionController(
    override val editSessionManager: SessionManager,
    val persistenceService: EditSessionPersistenceService,
    override val session: EditSession,
    private val copilotModelService: CopilotModelService,
    private val log: Logger = GitHubLogger(EditSessionController::class.java),
) : SessionController() {
    /**
     * Runs before the properties below, so session.controller is already set when
     * EditSessionComponent receives this controller.
     */
    init {
        session.controller = this
    }

    /**
     * Chat persistence is scoped to the project and to the session user's name.
     */
    val chatPersistenceService: ChatSessionPersistenceService =
        editSessionManager.project.chatSessionsPersistenceService(session.user.name)
    val component = EditSessionTransitionalComponent(EditSessionComponent(this, copilotModelService, chatPersistenceService))
    /**
     * Taken from the component built on the line above, so it must stay declared after it.
     */
    val workingSetViewModel: CopilotEditInputWorkingSetViewModel =
        component.editSessionComponent.inputPanel.workingSetPanel.workingSetViewModel
    /**
     * Turn ids removed by the latest restoreToMessage; a new restore replaces the list rather than
     * adding to it, and a non-empty list is what makes undo available.
     */
    private var deletedTurnIds: List<String> = emptyList()

    init {
        // Called before the subscriptions are registered, so events fired while replaying stored
        // items are not copied into session.workingSet or persisted a second time.
        initializeWorkingSet()
        // Mirror working set changes from the view model into the session and persist them in the background
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemAdded) { file: VirtualFile ->
            val item = WorkingSetItem(file)
            // The in-memory list changes at once, so currentWorkingSet and hasPendingChanges
            // reflect the change before the background write finishes.
            session.workingSet.add(item)
            application.executeOnPooledThread {
                persistenceService.createWorkingSetItem(session.id, item.toPersistedWorkingSetItem())
            }
        }
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemRemoved) { file: VirtualFile ->
            session.workingSet.removeIf { it.file.url == file.url }
            application.executeOnPooledThread {
                persistenceService.deleteWorkingSetItem(session.id, file.url)
            }
        }
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdated) { file: VirtualFile, newContent: String ->
            val newState = WorkingSetItemState.PendingChanges(newContent)
            session.workingSet.filter { it.file.url == file.url }.forEach { it.state = newState }
            application.executeOnPooledThread {
                persistenceService.updateWorkingSetItem(
                    session.id,
                    file.url,
                    newState.toPersistedWorkingSetItemState(),
                )
            }
        }
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdateResolved) { file: VirtualFile ->
            val newState = WorkingSetItemState.NoChange
            session.workingSet.filter { it.file.url == file.url }.forEach { it.state = newState }
            application.executeOnPooledThread {
                persistenceService.updateWorkingSetItem(
                    session.id,
                    file.url,
                    newState.toPersistedWorkingSetItemState(),
                )
            }
        }
    }

    val currentWorkingSet: Set<VirtualFile>
        get() = session.workingSet.map { it.file }.toSet()

    private fun initializeWorkingSet() {
        session.workingSet.forEach { workingSetItem ->
            workingSetViewModel.addItem(workingSetItem.file)
            val state = workingSetItem.state
            // Only items with pending changes get their content restored, and their diff is
            // reopened with forceNewDiffView set to true.
            if (state is WorkingSetItemState.PendingChanges) {
                workingSetViewModel.markItemUpdated(workingSetItem.file, state.content)
                workingSetViewModel.showDiff(workingSetItem.file, true)
            }
        }
    }

    override fun unlockSession() {
        editSessionManager.unlockSession(session)
    }

    override fun lockSession() {
        editSessionManager.lockSession(session)
    }

    override fun deleteSession() {
        editSessionManager.deleteEditSession(session)
    }

    override fun isUnlocked(editSession: EditSession): Boolean = editSessionManager.isUnlocked(editSession)

    /**
     * Only clears the in-memory input and the text area; nothing is written through
     * persistenceService.
     */
    fun reset() {
        session.input = ""
        component.editSessionComponent.inputPanel.textInputArea.text = ""
    }

    override fun getSessionInput(): String? = session.input

    override fun updateInput(input: String?) {
        // The store is written only when the value changes, and on the calling thread, unlike the
        // working-set writes; null and the empty string count as different values.
        if (session.input != input) {
            persistenceService.updateInput(session.id, input)
            session.input = input
        }
    }

    override fun addWorkingSetItem(file: VirtualFile) {
        // Goes through the view model so the ItemAdded subscription updates the session and
        // persists the item.
        workingSetViewModel.addItem(file)
    }

    override fun removeWorkingSetItem(file: VirtualFile) {
        workingSetViewModel.removeItem(file)
    }

    override fun markWorkingSetItemUpdated(
        file: VirtualFile,
        newContent: String,
    ) {
        workingSetViewModel.markItemUpdated(file, newContent)
    }

    override fun showDiff(
        file: VirtualFile,
        forceNewDiffView: Boolean,
    ) {
        workingSetViewModel.showDiff(file, forceNewDiffView)
    }

    fun restoreToMessage(messageComponent: EditMessageComponent) {
        val components = component.editSessionComponent.messagePanel.components
        val currentIndex = components.indexOf(messageComponent)

        // An unknown component leaves everything unchanged. Example: with components [A, B, C, D]
        // and B at index 1, the slice is B, C and D; children that are not EditMessageComponent,
        // and messages with no turnId, are dropped.
        if (currentIndex != -1) {
            deletedTurnIds = components.slice(currentIndex..components.lastIndex)
                .filterIsInstance<EditMessageComponent>()
                .mapNotNull { it.editMessage.turnId }

            // Turns are soft-deleted in the background while the UI rows are removed right away.
            application.executeOnPooledThread {
                deletedTurnIds.forEach { turnId ->
                    persistenceService.softDeleteTurn(session.id, turnId)
                }
            }

            component.editSessionComponent.removeCurrentAndBelowComponents(messageComponent)
            // Runs after deletedTurnIds is set, so the undo button sees the new list.
            component.editSessionComponent.inputPanel.undoRestoreAction.updateButtonState()
        }
    }

    fun undoRestore() {
        if (deletedTurnIds.isNotEmpty()) {
            // A local copy is needed because clearDeletedTurns below replaces the field before the
            // pooled task may run.
            val turnIdsToRestore = deletedTurnIds
            application.executeOnPooledThread {
                turnIdsToRestore.forEach { turnId ->
                    persistenceService.restoreTurn(session.id, turnId)
                }
            }

            val messages =
                session.messages.filter { message -> deletedTurnIds.contains(message.turnId) }
            messages.forEach {
                when (it.type) {
                    ChatMessageType.WELCOME -> component.editSessionComponent.addWelcomeMessage(it, false)
                    ChatMessageType.QUERY -> component.editSessionComponent.addUserMessage(it)
                    ChatMessageType.RESPONSE -> component.editSessionComponent.addCopilotMessage(it)
                }
            }
            // Clearing the list disables undo, so a second call does nothing.
            clearDeletedTurns()
            component.editSessionComponent.inputPanel.textInputArea.text = ""
            session.input = ""
        }
    }

    fun hasDeletedTurns(): Boolean = deletedTurnIds.isNotEmpty()

    fun clearDeletedTurns() {
        deletedTurnIds = emptyList()
        component.editSessionComponent.inputPanel.undoRestoreAction.updateButtonState()
    }

    /**
     * True while any item is still in PendingChanges.
     */
    fun hasPendingChanges(): Boolean =
        session.workingSet.any { it.state is WorkingSetItemState.PendingChanges }

    fun discardAllChanges() {
        workingSetViewModel.discardAllChanges()
    }

    fun acceptAllChanges() {
        workingSetViewModel.acceptAllChanges()
    }
}
