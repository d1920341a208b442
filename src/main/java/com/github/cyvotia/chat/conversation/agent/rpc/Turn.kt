/*
 * Models one serializable conversation turn and provides helpers that gather turns into a list.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class Turn(
    @SerializedName(value = "request")
    val request: Any,

    @SerializedName(value = "response")
    val response: String? = null,

    @SerializedName("agentSlug")
    val agentSlug: String? = null
)

fun Turns(vararg turns: Turn): List<Turn> = listOf(*turns)

@Suppress("FunctionName")
inline fun turnsBuilder(init: TurnsBuilder.() -> Unit): List<Turn> {
    val builder = TurnsBuilder()
    builder.init()
    /**
     * build() also keeps a final request that has no response as its own turn.
     */
    return builder.build()
}
