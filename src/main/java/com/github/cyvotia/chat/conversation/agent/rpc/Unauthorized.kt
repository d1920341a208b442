package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * When authorization is required, the response will contain an "uri" as
 * follows:
 *
 * {
 *   authorizationUri: '[auth_uri]',
 *   agentSlug: '[agent_slug]',
 *   agentName: '[agent_name]',
 * }
 */
data class Unauthorized(
    @SerializedName("authorizationUri")
    val authorizationUri: String,
    @SerializedName("agentSlug")
    val agentSlug: String,
    @SerializedName("agentName")
    val agentName: String,
)
