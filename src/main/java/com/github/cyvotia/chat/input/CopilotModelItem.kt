package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel

/**
 * One row of the model picker: a model, or (with no model) a category header such as "Premium"
 * or the "Manage models..." entry.
 */
data class CopilotModelItem(
    val model: CopilotModel?,
    val label: String? = null,
) {
    /**
     * Header rows cannot be chosen. The manage entry has no model either but can be clicked.
     */
    val isSeparator: Boolean
        get() = model == null && !isManageModels

    val isManageModels: Boolean
        get() = model == null && label == ModelPickPanel.MANAGE_MODELS_TEXT

    /**
     * The name stored for the selection: the model name for built-in models and
     * "modelName#(providerName)" for BYOK models, the two forms loadSelectedModel looks up.
     */
    fun toPersistenceString(): String {
        val model = model ?: return label.orEmpty()
        return if (model.providerName != null) "${model.modelName}#(${model.providerName})" else model.modelName
    }

    /**
     * The text shown for the item, which the combo box also measures for its width.
     */
    override fun toString(): String = model?.modelName ?: label.orEmpty()
}
