/*
 * Holds the resolved language plus the library and build-tool dependency lists. The SerializedName
 * annotations fix the JSON keys that Gson writes for each field.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

data class ProjectMetadataSkillResponse(
    @SerializedName("language") val language: LanguageResponse,
    @SerializedName("libraries") val libraries: List<DependencyResponse>,
    @SerializedName("buildTools") val buildTools: List<DependencyResponse>,
) : ConversationContextResponse
