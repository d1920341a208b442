package com.github.cyvotia.chat.models

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService

interface CopilotModelService {
    val copilotModels: List<CopilotModel>

    /**
     * Set the default model for a specific scope
     */
    fun setDefaultModel(scope: ModelScope, model: CopilotModel)

    /**
     * Sets the same model for every ModelScope. In ModelService this also runs the change
     * listeners, which setDefaultModel does not.
     */
    fun setAllDefaultModel(model: CopilotModel)

    /**
     * Null when no model has been set for the scope.
     */
    fun getDefaultModel(scope: ModelScope): CopilotModel?

    val chatFallbackModel: CopilotModel?

    val chatDefaultModel: CopilotModel?

    fun setPersistenceService(persistenceService: ChatSessionPersistenceService)

    /**
     * Null until setPersistenceService has been called.
     */
    fun getPersistenceService(): ChatSessionPersistenceService?

    /**
     * Add a listener to be notified when the default model changes
     */
    fun addModelChangeListener(listener: () -> Unit)

    /**
     * Remove a listener
     */
    fun removeModelChangeListener(listener: () -> Unit)

    companion object {
        const val BUILTIN_PROVIDER_PLACEHOLDER = "copilot"
    }
}
