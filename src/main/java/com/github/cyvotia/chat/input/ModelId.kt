/*
 * Identifies a model as built-in or BYOK. Only BYOK sets a provider name, and its model is its id.
 */
package com.github.cyvotia.chat.input

sealed class ModelId {
    abstract val model: String
    open val providerName: String? = null

    data class BuiltIn(override val model: String) : ModelId()
    data class BYOK(val id: String, override val providerName: String) : ModelId() {
        override val model: String get() = id
    }
}
