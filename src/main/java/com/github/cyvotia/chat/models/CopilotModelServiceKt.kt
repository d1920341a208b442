@file:JvmName("CopilotModelServiceKt")

package com.github.cyvotia.chat.models

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.input.ModelScope

fun CopilotModelService.getCopilotModelsByScope(scope: String): List<CopilotModel> {
    return this.copilotModels.filter { scope in it.scopes }
}

fun CopilotModelService.getChatCopilotModelByModelFamily(modelFamily: String): CopilotModel? {
    // First model of the family usable in the chat panel or inline
    return this.copilotModels.find {
        // Scopes are held as strings, so the ModelScope values are compared by their toString()
        // form.
        it.modelFamily == modelFamily &&
            (it.scopes.contains(ModelScope.CHAT_PANEL.toString()) || it.scopes.contains(ModelScope.INLINE.toString()))
    }
}

/**
 * Without a scope, the first model in list order with that name wins.
 */
fun CopilotModelService.getChatCopilotModelByModelName(modelName: String, scope: ModelScope? = null): CopilotModel? {
    // If scope is provided, find model with matching name and scope
    if (scope != null) {
        return this.copilotModels.find { it.modelName == modelName && it.scopes.contains(scope.toString()) }
    }
    // Otherwise, find first model with matching name
    return this.copilotModels.find { it.modelName == modelName }
}

/**
 * Returns the ModelService singleton, so all callers share its state.
 */
fun CopilotModelService(): CopilotModelService = ModelService
