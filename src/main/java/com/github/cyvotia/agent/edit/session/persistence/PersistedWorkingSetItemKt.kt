/*
 * Converts working-set items between their live form, keyed by a virtual file, and a persisted
 * form keyed by that file's URL string. It also turns persisted state into JSON text and back.
 * Item conversion hands state mapping to the two state converters, which map each variant
 * one-to-one. Serialization writes a "type" tag plus, for pending changes only, a "content" field,
 * and deserialization reads that tag to pick the variant.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.agent.edit.session.WorkingSetItem
import com.github.cyvotia.agent.edit.session.WorkingSetItemState
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFileManager

private val GSON = GsonBuilder().create()

fun PersistedWorkingSetItem.toWorkingSetItem(): WorkingSetItem? {
    // Returns null when the URL no longer resolves to a file, so callers must skip such items.
    val vFile = VirtualFileManager.getInstance().findFileByUrl(this.file)
        ?: return null

    return WorkingSetItem(
        file = vFile,
        state = this.state.toWorkingSetItemState()
    )
}

fun WorkingSetItem.toPersistedWorkingSetItem(): PersistedWorkingSetItem {
    return PersistedWorkingSetItem(
        file = this.file.url,
        state = this.state.toPersistedWorkingSetItemState()
    )
}

fun PersistedWorkingSetItemState.toWorkingSetItemState(): WorkingSetItemState {
    return when (this) {
        is PersistedWorkingSetItemState.NoChange -> WorkingSetItemState.NoChange
        is PersistedWorkingSetItemState.PendingChanges -> WorkingSetItemState.PendingChanges(this.content)
    }
}

fun WorkingSetItemState.toPersistedWorkingSetItemState(): PersistedWorkingSetItemState {
    return when (this) {
        is WorkingSetItemState.NoChange -> PersistedWorkingSetItemState.NoChange
        is WorkingSetItemState.PendingChanges -> PersistedWorkingSetItemState.PendingChanges(this.content)
    }
}

fun PersistedWorkingSetItemState.serialize(): String = serializeWorkingSetItemState(this)

fun serializeWorkingSetItemState(state: PersistedWorkingSetItemState): String {
    // For example, PendingChanges("x") becomes {"type":"PendingChanges","content":"x"}, while
    // NoChange becomes {"type":"NoChange"}.
    return GSON.toJson(buildMap {
        when (state) {
            is PersistedWorkingSetItemState.NoChange -> put("type", "NoChange")
            is PersistedWorkingSetItemState.PendingChanges -> {
                put("type", "PendingChanges")
                put("content", state.content)
            }
        }
    })
}

fun deserializeWorkingSetItemState(state: String): PersistedWorkingSetItemState? {
    val json = GSON.fromJson(state, JsonObject::class.java)
    // An absent or unknown type tag yields null, and a pending-changes record without content gets
    // an empty string.
    return when (json.get("type")?.asString) {
        "NoChange" -> PersistedWorkingSetItemState.NoChange
        "PendingChanges" -> {
            PersistedWorkingSetItemState.PendingChanges(
                content = json.get("content")?.asString ?: ""
            )
        }
        else -> null
    }
}
