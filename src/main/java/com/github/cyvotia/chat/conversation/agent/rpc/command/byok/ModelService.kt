/*
 * Keeps an in-memory cache of bring-your-own-key models and API keys fetched from the agent
 * process, and turns registered models into CopilotModel entries. On creation it subscribes to
 * auth status: each ready status starts a background refresh of both lists, and each non-ready
 * status empties them. The refresh methods block their calling thread for up to 15 seconds per
 * command. Listener changes, listener calls, the auth flag and the clearing all run under the
 * object's own monitor, while lookups read the cached lists without locking.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelCapabilities
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelCapabilitiesSupports
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.isReady
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("UnstableApiUsage")
object ModelService : BYOKModelService {
    private val agentService = CopilotAgentProcessService.getInstance()
    /**
     * Replaced as a whole on refresh or clear and never mutated here, so a list already handed to
     * a caller stays a stable snapshot.
     */
    private var byokModels: List<BYOKModel> = emptyList()
    private var byokApiKeys: List<ApiKeyInfo> = emptyList()
    private val scope = CoroutineScope("BYOKModelService")
    private val log = GitHubLogger(ModelService::class.java)
    private val modelChangeListeners = mutableListOf<() -> Unit>()
    /**
     * Checked after a background refresh finishes, so results fetched across a logout are thrown
     * away instead of kept.
     */
    private var authReady = false

    init {
        startBYOKUpdater()
    }

    override fun getBYOKModels(): List<BYOKModel> = byokModels

    override fun getBYOKApiKeys(): List<ApiKeyInfo> = byokApiKeys

    override fun addModelChangeListener(listener: () -> Unit) {
        // Shares the monitor with notifyModelChangeListeners, so another thread cannot change the
        // list while it is being iterated.
        synchronized(this) {
            modelChangeListeners.add(listener)
        }
    }

    override fun removeModelChangeListener(listener: () -> Unit) {
        synchronized(this) {
            modelChangeListeners.remove(listener)
        }
    }

    override fun refreshBYOKModels(notify: Boolean) {
        try {
            val promise =
                agentService.executeCommand(
                    BYOKListModelsCommand(null, false),
                )

            // Waits up to 15,000 ms. If this throws, the catch below logs it, and the previous
            // models stay cached.
            val response = promise.blockingGet(15 * 1000)
            // A non-null message marks an error reply, in which case the cache and listeners are
            // left untouched. A null models field empties the cache.
            if (response != null && response.message == null) {
                byokModels = response.models ?: emptyList()

                if (notify) {
                    notifyModelChangeListeners()
                }
            }
        }
        catch (t: Throwable) {
            log.warn("Error occurred trying to get BYOK models", t)
        }
    }

    override fun refreshBYOKApiKeys() {
        try {
            val promise =
                agentService.executeCommand(
                    BYOKListApiKeysCommand(null, null),
                )

            val response = promise.blockingGet(15 * 1000)
            // Here success is judged by the promise state rather than a message field, and no
            // listeners are notified when keys change.
            if (promise.isSuccess() && response != null) {
                byokApiKeys = response.apiKeys
            }
        }
        catch (t: Throwable) {
            log.warn("Error occurred trying to get BYOK API keys", t)
        }
    }

    override fun getBYOKRegisteredCopilotModels(): List<CopilotModel> =
        if (FeatureFlagManager.isBYOKEnabled) {
            getBYOKModels()
                .filter { it.isRegistered }
                .map { convertBYOKModelToCopilotModel(it) }
        }
        else {
            emptyList()
        }

    override fun getBYOKRegisteredCopilotModel(
        modelId: String,
        providerName: String,
    ): CopilotModel? = getBYOKModels()
        .firstOrNull { it.isRegistered && it.modelId == modelId && it.providerName == providerName }
        ?.let {
            convertBYOKModelToCopilotModel(it)
        }

    override fun getBYOKRegisteredCopilotModelByName(
        modelName: String,
        providerName: String,
    ): CopilotModel? = getBYOKModels()
        .firstOrNull {
            when {
                it.isRegistered -> {
                    // The display name falls back to the id, so a model "x" with no capabilities
                    // matches modelName "x".
                    val name = it.modelCapabilities?.name ?: it.modelId
                    name == modelName && it.providerName == providerName
                }
                else -> false
            }
        }
        ?.let {
            convertBYOKModelToCopilotModel(it)
        }

    private fun notifyModelChangeListeners() {
        synchronized(this) {
            // Listeners run on the refreshing thread while the lock is held, so a slow listener
            // delays add and remove calls elsewhere.
            modelChangeListeners.forEach { it() }
        }
    }

    // Reloads BYOK models and keys once auth is ready, and clears them otherwise.
    private fun startBYOKUpdater() {
        subscribeToCopilotAuthStatus { status ->
            if (status.isReady) {
                synchronized(this) {
                    authReady = true
                    // The launch is issued under the lock, but the coroutine runs later on
                    // Default, so the blocking refreshes happen outside the lock.
                    scope.launch(Dispatchers.Default) {
                        refreshBYOKModels()
                        refreshBYOKApiKeys()
                        synchronized(this@ModelService) {
                            // If a non-ready status arrived while the refreshes ran, the flag is
                            // now false, and whatever they stored is wiped.
                            if (!authReady) {
                                byokModels = emptyList()
                                byokApiKeys = emptyList()
                            }
                        }
                    }
                }
            }
            else {
                synchronized(this) {
                    authReady = false
                    byokModels = emptyList()
                    byokApiKeys = emptyList()
                }
            }
        }
    }

    /**
     * Both id and modelFamily come from modelId. With capabilities, scopes are chat panel, inline
     * and edit panel, plus agent panel when tool calling is supported, giving 4 or 3 scopes.
     * Without capabilities, only chat panel and inline are set.
     */
    private fun convertBYOKModelToCopilotModel(byokModel: BYOKModel): CopilotModel =
        CopilotModel(
            id = byokModel.modelId,
            modelFamily = byokModel.modelId,
            modelName = byokModel.modelCapabilities?.name ?: byokModel.modelId,
            modelPolicy = null,
            scopes =
                byokModel.modelCapabilities?.let {
                    mutableListOf(
                        ModelScope.CHAT_PANEL.toString(),
                        ModelScope.INLINE.toString(),
                        ModelScope.EDIT_PANEL.toString(),
                    ).also { scopes ->
                        if (it.toolCalling) {
                            scopes.add(ModelScope.AGENT_PANEL.toString())
                        }
                    }.toTypedArray()
                } ?: arrayOf(
                    ModelScope.CHAT_PANEL.toString(),
                    ModelScope.INLINE.toString(),
                ),
            isChatDefault = false,
            isChatFallback = false,
            preview = false,
            capabilities =
            CopilotModelCapabilities(
                supports =
                CopilotModelCapabilitiesSupports(
                    vision = byokModel.modelCapabilities?.vision == true,
                ),
            ),
            billing = null,
            providerName = byokModel.providerName,
            byokCapabilities =
                byokModel.modelCapabilities?.let {
                    // The name here is the raw modelId, not the display name used for modelName.
                    // The whole field is null when capabilities are missing.
                    BYOKModelCapabilities(
                        name = byokModel.modelId,
                        maxInputTokens = it.maxInputTokens,
                        maxOutputTokens = it.maxOutputTokens,
                        toolCalling = it.toolCalling,
                        vision = it.vision,
                    )
                },
        )
}
