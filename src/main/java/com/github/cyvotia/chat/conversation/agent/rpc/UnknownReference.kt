/*
 * Fallback Reference whose type is fixed to "unknown" and which holds an optional reference
 * string.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

data class UnknownReference(
    val reference: String? = null,
) : Reference {
    companion object {
        const val TYPE: String = "unknown"
    }

    override val type: String = TYPE
}
