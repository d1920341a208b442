/*
 * Converts live agent sessions into persisted snapshots and rebuilds sessions from them, and also
 * provides a JSON string codec for working-set item state. Saving flattens the session: the user
 * becomes just its name, messages become turns tagged with the session id, each working-set item
 * keeps its file URL, and the welcome setting is serialized. Restoring needs the GitHubUser passed
 * back in, leaves the conversation id empty, looks each file up again through VirtualFileManager
 * and drops items whose file is gone. The two codec functions share one Gson instance and agree on
 * a "type" key with an optional "content" key.
 */
package com.github.cyvotia.agent.session.persistence

import kotlinx.datetime.Instant
import com.github.cyvotia.agent.message.WelcomeMessageSetting
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.agent.session.CopilotAgentSessionName
import com.github.cyvotia.agent.session.CopilotAgentSessionNameSource
import com.github.cyvotia.agent.session.WorkingSetItem
import com.github.cyvotia.agent.session.WorkingSetItemState
import com.github.cyvotia.chat.user.GitHubUser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFileManager

/**
 * Turns and the working set are read-only lists, while the name, activity and modification times
 * and draft input can be reassigned in place.
 */
interface PersistedAgentSession {
    val id: String
    var name: PersistedAgentSessionName
    val user: String
    val createdAt: Instant
    var activeAt: Instant
    var modifiedAt: Instant
    var input: String?
    val turns: List<PersistedAgentTurn>
    val workingSet: List<PersistedAgentWorkingSetItem>
    val welcomeMessageSetting: String?
}

private val GSON: Gson = GsonBuilder().create()

/**
 * Only the user's name is stored, so toAgentSession must be given the GitHubUser again.
 */
fun CopilotAgentSession.toPersistedAgentSession(): PersistedAgentSession =
    PersistedAgentSessionData(
        id,
        name.toPersistedChatSessionName(),
        user.name,
        createdAt,
        activeAt,
        modifiedAt,
        input,
        messages.toPersistedAgentTurns(id),
        workingSet.map { it.toPersistedWorkingSetItem() },
        WelcomeMessageSetting.serialize(welcomeMessageSetting),
    )

fun CopilotAgentSessionName.toPersistedChatSessionName(): PersistedAgentSessionName =
    PersistedAgentSessionName(value, PersistedAgentSessionNameSource.fromString(source.value))

fun WorkingSetItem.toPersistedWorkingSetItem(): PersistedAgentWorkingSetItem =
    PersistedAgentWorkingSetItem(file.url, originalContent, state.toPersistedWorkingSetItemState())

fun WorkingSetItemState.toPersistedWorkingSetItemState(): PersistedAgentWorkingSetItemState =
    when (this) {
        is WorkingSetItemState.NoChange -> PersistedAgentWorkingSetItemState.NoChange
        is WorkingSetItemState.PendingChanges -> PersistedAgentWorkingSetItemState.PendingChanges(content)
    }

/**
 * Turns are converted twice: once into the constructor's history and once into messages appended
 * by also after construction, so both views start filled.
 */
fun PersistedAgentSession.toAgentSession(user: GitHubUser): CopilotAgentSession =
    CopilotAgentSession(
        id = id,
        conversationId = "",
        user = user,
        createdAt = createdAt,
        activeAt = activeAt,
        modifiedAt = modifiedAt,
        name = CopilotAgentSessionName(name.value, name.source.toAgentSessionNameSource()),
        input = input,
        history = turns.toHistory(),
        workingSet = workingSet.mapNotNull { it.toWorkingSetItem() }.toMutableList(),
        welcomeMessageSetting = WelcomeMessageSetting.deserialize(welcomeMessageSetting),
    ).also { it.messages.addAll(turns.toAgentMessages(user)) }

/**
 * Returns null when the stored URL no longer resolves to a file, and toAgentSession's mapNotNull
 * then leaves that item out of the restored working set.
 */
fun PersistedAgentWorkingSetItem.toWorkingSetItem(): WorkingSetItem? {
    val file = VirtualFileManager.getInstance().findFileByUrl(fileUrl) ?: return null
    val state = when (state) {
        PersistedAgentWorkingSetItemState.NoChange -> WorkingSetItemState.NoChange
        is PersistedAgentWorkingSetItemState.PendingChanges -> WorkingSetItemState.PendingChanges(state.content)
    }
    return WorkingSetItem(file, originalContent, state)
}

/**
 * The when lists both persisted sources, so each one maps to the live source of the same name.
 */
fun PersistedAgentSessionNameSource.toAgentSessionNameSource(): CopilotAgentSessionNameSource =
    when (this) {
        PersistedAgentSessionNameSource.USER -> CopilotAgentSessionNameSource.USER
        PersistedAgentSessionNameSource.COPILOT -> CopilotAgentSessionNameSource.COPILOT
    }

// Serialize PersistedAgentWorkingSetItemState into a string
fun serializeAgentWorkingSetItemState(state: PersistedAgentWorkingSetItemState): String {
    // The map keeps insertion order, so PendingChanges yields
    // {"type":"PendingChanges","content":"..."} and NoChange yields only {"type":"NoChange"}.
    val map = mutableMapOf<String, String>()
    when (state) {
        is PersistedAgentWorkingSetItemState.NoChange -> {
            map["type"] = "NoChange"
        }
        is PersistedAgentWorkingSetItemState.PendingChanges -> {
            map["type"] = "PendingChanges"
            map["content"] = state.content
        }
    }
    return GSON.toJson(map)
}

// Deserialize a string back to PersistedAgentWorkingSetItemState
fun deserializeAgentWorkingSetItemState(state: String): PersistedAgentWorkingSetItemState? {
    val json = GSON.fromJson(state, JsonObject::class.java)
    // A missing or unrecognized type returns null; PendingChanges without a content key becomes an
    // empty string.
    return when (json.get("type")?.asString) {
        "NoChange" -> PersistedAgentWorkingSetItemState.NoChange
        "PendingChanges" -> PersistedAgentWorkingSetItemState.PendingChanges(json.get("content")?.asString ?: "")
        else -> null
    }
}
