/*
 * Holds a model's name, provider and billing multiplier, each optional and null by default.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

data class ModelInformation(
    val modelName: String? = null,
    val modelProviderName: String? = null,
    val modelBillingMultiplier: String? = null,
)
