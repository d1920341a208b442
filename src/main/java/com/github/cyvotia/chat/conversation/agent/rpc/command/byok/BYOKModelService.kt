package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel

/**
 * Service interface for BYOK (Bring Your Own Key) model management.
 *
 * Provides access to BYOK models and API keys.
 */
interface BYOKModelService {

    /**
     * Get the list of available BYOK models.
     *
     * @return List of BYOK models
     */
    fun getBYOKModels(): List<BYOKModel>

    /**
     * Get the list of configured API keys.
     *
     * @return List of API keys
     */
    fun getBYOKApiKeys(): List<ApiKeyInfo>

    /**
     * Refresh the BYOK models.
     * @param notify Whether to notify listeners of the change
     */
    fun refreshBYOKModels(notify: Boolean = false)

    /**
     * Refresh the BYOK API keys.
     */
    fun refreshBYOKApiKeys()

    /**
     * Returns CopilotModel entries, unlike getBYOKModels, which returns the raw BYOKModel records.
     */
    fun getBYOKRegisteredCopilotModels(): List<CopilotModel>

    /**
     * Both modelId and providerName form the lookup key, so the same id under another provider
     * does not match. Returns null when nothing matches.
     */
    fun getBYOKRegisteredCopilotModel(modelId: String, providerName: String): CopilotModel?

    fun getBYOKRegisteredCopilotModelByName(modelName: String, providerName: String): CopilotModel?

    /**
     * Add a listener to be notified when models or API keys are updated.
     * @param listener Callback function to invoke on updates
     */
    fun addModelChangeListener(listener: () -> Unit)

    /**
     * Remove a previously registered listener.
     * @param listener The listener to remove
     */
    fun removeModelChangeListener(listener: () -> Unit)
}
