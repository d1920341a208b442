/*
 * Copies Ask-mode chat sessions and turns from the per-user chat persistence store into the agent
 * session persistence store. Construction subscribes to auth status, and the first Ready status
 * creates the user's Ask store and unblocks the migration. `migrate` runs a persisted state
 * machine: it queues every existing session and turn id, drains the queues by converting each
 * record and rewriting it in the agent store, then marks the migration completed. Progress lives
 * in `Ask2AgentMigrationStateService`, so an interrupted run resumes from the ids still queued.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.agent.message.CopilotAskMessageContentsLayout
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.PersistedAgentMessage
import com.github.cyvotia.agent.session.persistence.PersistedAgentMessageStatus
import com.github.cyvotia.agent.session.persistence.PersistedAgentMessageType
import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionData
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionName
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionNameSource
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurn
import com.github.cyvotia.agent.session.persistence.PersistedAgentTurnData
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.seconds

/**
 * Project-level service; `migrate` may be called at any time, because it waits for the
 * auth-dependent setup before touching either store.
 */
@Service(Service.Level.PROJECT)
internal class MigrateToAgentSessionPersistenceService(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
) {
    private val stateService: Ask2AgentMigrationStateService = project.service()
    /**
     * Re-reads and casts the state service's state on every access, so each use sees the current
     * state object rather than a copy taken at construction.
     */
    private val state get() = stateService.state as Ask2AgentMigrationStateService.State
    /**
     * Set only once auth reports Ready; reading it earlier throws, which is why `migrate` waits on
     * `initJob` first.
     */
    private lateinit var askSessionPersistenceService: ChatSessionPersistenceService
    private val agentSessionPersistenceService: AgentSessionPersistenceService =
        AgentSessionPersistenceService.getInstance(project)
    /**
     * Acts as a one-shot latch between the auth callback and `initialize`.
     */
    private val initJob: CompletableJob = Job()

    init {
        subscribeToCopilotAuthStatus { authStatus ->
            if (authStatus is CopilotAuthStatus.Ready) {
                // Each later Ready status points this at the store of the user reported at that
                // time.
                askSessionPersistenceService = project.chatSessionsPersistenceService(
                    user = authStatus.user.name
                )
                // After the first completion, later calls have no effect, so the latch stays open.
                initJob.complete()
            }
        }
    }

    /**
     * Each call launches a new IO coroutine; the recursive `migrate()` calls below start fresh
     * coroutines for the next state instead of looping in this one.
     */
    fun migrate() {
        coroutineScope.launch(Dispatchers.IO) {
            // If auth never becomes Ready within the timeout, the status is left unchanged, so a
            // later call starts from the same step.
            if (!initialize()) {
                logger<CoroutineScope>().warn("Failed to initialize migration service within timeout, aborting migration.")
                return@launch
            }

            when (state.migrationStatus) {
                MigrationStatus.NOT_STARTED -> {
                    // The status is set before the queues are filled, so if the run stops partway,
                    // the next run resumes draining instead of queuing everything again.
                    state.migrationStatus = MigrationStatus.IN_PROGRESS
                    prepareMigration()
                    migrate()
                }

                MigrationStatus.IN_PROGRESS -> {
                    // Repeats until both queues are empty, so ids enqueued while a pass runs are
                    // handled by a later pass before the status becomes COMPLETED.
                    while (true) {
                        if (state.pendingSessionIds.isEmpty() && state.pendingTurnIds.isEmpty()) {
                            state.migrationStatus = MigrationStatus.COMPLETED
                            migrate()
                            break
                        } else {
                            migratePending()
                        }
                    }
                }

                MigrationStatus.COMPLETED -> {
                    // Drains any ids still queued from before completion; new ids are no longer
                    // queued once the status is COMPLETED.
                    migratePending()
                    logger<CoroutineScope>().info("Migration for Ask mode already completed, skipping.")
                }
            }
        }
    }

    /**
     * `withTimeout` throws on expiry and `runCatching` turns that into `false`; for example, if
     * auth becomes Ready after 6 seconds, this returns `false`.
     */
    private suspend fun initialize(): Boolean {
        return runCatching {
            withTimeout(5.seconds) {
                initJob.join()
            }
        }.isSuccess
    }

    /**
     * Queues every session and each of its turns; a turn whose id is null is never queued.
     */
    private suspend fun prepareMigration() {
        val askSessions = askSessionPersistenceService.getSessions()
        for (askSession in askSessions) {
            enqueueSessionId(askSession.id)
            for (askTurn in askSession.turns) {
                askTurn.id?.let { enqueueTurnId(it) }
            }
        }
    }

    /**
     * Sessions are migrated before single turns, and a session's conversion already includes its
     * turns.
     */
    private suspend fun migratePending() {
        // Snapshots both queues so that dequeuing inside the loops does not change the lists being
        // iterated.
        val pendingSessionIds = state.pendingSessionIds.toList()
        val pendingTurnIds = state.pendingTurnIds.toList()

        for (sessionId in pendingSessionIds) {
            // The id is removed before the lookup, so a session that no longer exists in the Ask
            // store is dropped rather than retried.
            state.dequeueSessionId(sessionId)
            val askSession = askSessionPersistenceService.getSession(sessionId)
            if (askSession != null) {
                val agentSession = askSession.toPersistedAgentSession()
                if (agentSession != null) {
                    // Deleting first makes a rerun replace an earlier copy instead of adding a
                    // second one.
                    agentSessionPersistenceService.deleteSession(sessionId)
                    agentSessionPersistenceService.createSession(agentSession)
                }
            }
        }

        for (turnId in pendingTurnIds) {
            state.dequeueTurnId(turnId)
            val askTurn = askSessionPersistenceService.getTurn(turnId)
            if (askTurn != null) {
                val agentTurn = askTurn.toPersistedAgentTurn()
                if (agentTurn != null) {
                    // The turn is removed from the session named by the converted turn and then
                    // recreated, so migrating a turn twice leaves one copy.
                    agentSessionPersistenceService.deleteTurn(
                        sessionId = agentTurn.sessionId,
                        turnId = turnId,
                    )
                    agentSessionPersistenceService.createTurn(agentTurn)
                }
            }
        }
    }

    /**
     * Once migration is completed, new ids are ignored.
     */
    private fun enqueueSessionId(id: String) {
        if (state.migrationStatus == MigrationStatus.COMPLETED) {
            return
        }
        // Locks on the service instance so that concurrent callers do not enqueue into the state
        // at the same time.
        synchronized(this) {
            state.enqueueSessionId(id)
        }
    }

    private fun enqueueTurnId(id: String) {
        if (state.migrationStatus == MigrationStatus.COMPLETED) {
            return
        }
        synchronized(this) {
            state.enqueueTurnId(id)
        }
    }

    /**
     * Maps the name source one to one and converts the turns; turns without an id are dropped, and
     * the working set starts empty.
     */
    private fun PersistedChatSession.toPersistedAgentSession(): PersistedAgentSession =
        PersistedAgentSessionData(
            id = id,
            name = PersistedAgentSessionName(
                value = this.name.value,
                source = when (this.name.source) {
                    PersistedChatSessionNameSource.USER -> PersistedAgentSessionNameSource.USER
                    PersistedChatSessionNameSource.COPILOT -> PersistedAgentSessionNameSource.COPILOT
                },
            ),
            user = user,
            createdAt = createdAt,
            activeAt = activeAt,
            modifiedAt = modifiedAt,
            input = input,
            turns = turns.mapNotNull { it.toPersistedAgentTurn() },
            workingSet = emptyList(),
        )

    /**
     * A turn with a null id cannot be keyed in the agent store, so it becomes null and callers
     * skip it.
     */
    private fun PersistedTurn.toPersistedAgentTurn(): PersistedAgentTurn? {
        val id = this.id ?: return null
        return PersistedAgentTurnData(
            id = id,
            sessionId = sessionId,
            createdAt = createdAt,
            deletedAt = deletedAt,
            request = request.toPersistedAgentMessage(this),
            response = response?.toPersistedAgentMessage(this),
            rating = rating,
        )
    }

    /**
     * The turn is passed in because a response's steps live on the turn, not on the message. The
     * converted message gets chat mode "Ask" and a creation time of the moment of migration, not
     * the original message's time.
     */
    private fun PersistedMessage.toPersistedAgentMessage(askTurn: PersistedTurn): PersistedAgentMessage {
        val message = this
        return PersistedAgentMessage(
            user = user,
            type = when (type) {
                PersistedMessageType.WELCOME -> PersistedAgentMessageType.WELCOME
                PersistedMessageType.QUERY -> PersistedAgentMessageType.QUERY
                PersistedMessageType.RESPONSE -> PersistedAgentMessageType.RESPONSE
            },
            status = when (status) {
                PersistedMessageStatus.OK -> PersistedAgentMessageStatus.OK
                PersistedMessageStatus.ERROR -> PersistedAgentMessageStatus.ERROR
                PersistedMessageStatus.FILTERED -> PersistedAgentMessageStatus.FILTERED
                PersistedMessageStatus.CANCELLED -> PersistedAgentMessageStatus.CANCELLED
            },
            stringContent = content,
            contents = Graph<MessageContent>().apply {
                // Content parts are added within `CopilotAskMessageContentsLayout`, which is in
                // scope for every `add` call below.
                with(CopilotAskMessageContentsLayout) {
                    when (message.type) {
                        // Welcome and query messages each become a single markdown part built from
                        // the plain content.
                        PersistedMessageType.WELCOME ->
                            add(MessageContent.Markdown(message.content))

                        PersistedMessageType.QUERY ->
                            add(MessageContent.Markdown(message.content))

                        PersistedMessageType.RESPONSE ->
                            with(message) {
                                when (status) {
                                    // A successful response becomes up to three parts, added in
                                    // this order: steps (if the turn had any), markdown, references.
                                    PersistedMessageStatus.OK -> {
                                        // Each stored step is converted with `toChatStep`, in its
                                        // stored order.
                                        if (askTurn.steps.isNotEmpty()) add(MessageContent.Steps(askTurn.steps.map { it.toChatStep() }))
                                        add(MessageContent.Markdown(content))
                                        add(MessageContent.References(references.toChatReferences()))
                                    }

                                    PersistedMessageStatus.ERROR -> {
                                        // Carries the stored error code and reason, with the last
                                        // two fields left null.
                                        add(MessageContent.Error(content, errorCode, errorReason, null, null))
                                    }

                                    PersistedMessageStatus.FILTERED -> {
                                        add(MessageContent.Filter(content))
                                    }

                                    PersistedMessageStatus.CANCELLED -> {
                                        // A cancelled response carries no content part built from
                                        // the message text, although its string content is still
                                        // kept in `stringContent`.
                                        add(MessageContent.Cancelled)
                                    }
                                }
                            }
                    }
                }
            },
            agent = agent,
            confirmationRequest = confirmationRequest,
            confirmationResponse = confirmationResponse,
            notifications = notifications,
            chatMode = "Ask",
            createdAt = Clock.System.now(),
            deletedAt = null,
        )
    }
}
