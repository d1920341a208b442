/*
 * Keeps the process-wide list of Copilot models, per-scope default choices and the chat default
 * and fallback models, driven by the Copilot auth status. When auth becomes ready, a background
 * coroutine fetches models from the conversation client, drops disabled ones, sorts them by name
 * and publishes them. When auth is lost, the list is cleared and a generation counter is bumped,
 * so a fetch still in flight cannot publish stale results. Default-model writes, listener
 * registration and the auth-driven state changes share one monitor on the object.
 */
package com.github.cyvotia.chat.models

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.isReady
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.CoroutineScope
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object ModelService : CopilotModelService {
    private val scope = CoroutineScope(javaClass.simpleName)
    private val log = GitHubLogger(this::class.java)

    private val conversationClient = CopilotAgentConversationClient()
    /**
     * Per-scope defaults, set explicitly by callers; nothing in this object fills them from the
     * fetched model list.
     */
    private var defaultModel: MutableMap<ModelScope, CopilotModel> = mutableMapOf()
    override var copilotModels: List<CopilotModel> = emptyList()
        private set
    override var chatFallbackModel: CopilotModel? = null
        private set
    override var chatDefaultModel: CopilotModel? = null
        private set
    private var persistenceService: ChatSessionPersistenceService? = null
    private var authReady = false
    /**
     * Incremented on every auth loss; a refresh compares it with the value it captured before
     * fetching.
     */
    private var modelsGeneration = 0

    /**
     * Runs on first access of the object, so the auth subscription starts as soon as anything
     * touches the service.
     */
    init {
        startCopilotModelUpdater()
    }

    override fun getDefaultModel(scope: ModelScope): CopilotModel? {
        return defaultModel[scope]
    }

    override fun setDefaultModel(scope: ModelScope, model: CopilotModel) {
        synchronized(this) {
            defaultModel[scope] = model
        }
    }

    override fun setAllDefaultModel(model: CopilotModel) {
        synchronized(this) {
            // Only this setter notifies listeners; setDefaultModel changes a single scope
            // silently. Listeners run while the monitor is held.
            for (scope in ModelScope.entries) {
                defaultModel[scope] = model
            }
            // Notify all listeners that the model has changed
            modelChangeListeners.forEach { it() }
        }
    }

    override fun setPersistenceService(persistenceService: ChatSessionPersistenceService) {
        synchronized(this) {
            this.persistenceService = persistenceService
        }
    }

    override fun getPersistenceService(): ChatSessionPersistenceService? {
        return persistenceService
    }

    private val modelChangeListeners = mutableListOf<() -> Unit>()

    override fun addModelChangeListener(listener: () -> Unit) {
        synchronized(this) {
            modelChangeListeners.add(listener)
        }
    }

    override fun removeModelChangeListener(listener: () -> Unit) {
        synchronized(this) {
            modelChangeListeners.remove(listener)
        }
    }

    private fun startCopilotModelUpdater() {
        subscribeToCopilotAuthStatus { status ->
            if (status.isReady) {
                synchronized(this) {
                    authReady = true
                    // The refresh blocks for up to its timeout, so it runs on the default
                    // dispatcher rather than on the auth callback's thread.
                    scope.launch(Dispatchers.Default) {
                        refreshCopilotModels()
                    }
                }
            } else {
                synchronized(this) {
                    authReady = false
                    modelsGeneration++
                    copilotModels = emptyList()
                }
            }
        }
    }

    private fun refreshCopilotModels(timeout: Duration = 30.seconds) {
        try {
            // Captured before the blocking call so an auth loss during the wait can be detected
            // afterwards.
            val generation = synchronized(this) { modelsGeneration }
            val promise =
                conversationClient.models()
            // A 30-second timeout becomes 30000 milliseconds here.
            val response: Array<CopilotModel>? = promise.blockingGet(timeout.inWholeMilliseconds.toInt())

            if (promise.isSuccess() && response != null) {
                // Models whose policy state is "disabled" are dropped, and models without a policy
                // are kept; names "b" and "a" end up ordered "a", "b".
                val models = toCopilotModels(response)
                    .filter { it.modelPolicy == null || it.modelPolicy.state != "disabled" }
                    .sortedBy { it.modelName }
                synchronized(this) {
                    // If the captured generation was 2 and a sign-out meanwhile raised it to 3,
                    // the fetched list is discarded.
                    if (authReady && generation == modelsGeneration) {
                        copilotModels = models
                        chatFallbackModel = copilotModels.find { it.isChatFallback }
                        chatDefaultModel = copilotModels.find { it.isChatDefault }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure, including a timeout, is only logged and leaves the current models
            // unchanged.
            log.warn("Error occurred trying to get models", e)
        }
    }

    private fun toCopilotModels(cm: Array<CopilotModel>): List<CopilotModel> {
        val list = mutableListOf<CopilotModel>()
        for (copilotModel in cm) {
            list.add(this.toCopilotModel(copilotModel))
        }
        return list
    }

    /**
     * Builds a new instance field by field from the response entry.
     */
    private fun toCopilotModel(cm: CopilotModel): CopilotModel {
        return CopilotModel(
            cm.modelFamily,
            cm.modelName,
            cm.id,
            cm.modelPolicy,
            cm.scopes,
            cm.preview,
            cm.isChatDefault,
            cm.isChatFallback,
            cm.capabilities,
            cm.billing,
            cm.providerName,
            cm.byokCapabilities
        )
    }
}
