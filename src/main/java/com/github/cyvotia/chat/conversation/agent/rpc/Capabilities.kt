/*
 * Gson-mapped payload carrying skill names from the JSON "skills" array.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class Capabilities(
    @SerializedName("skills")
    val skills: List<String> = emptyList(),
)
