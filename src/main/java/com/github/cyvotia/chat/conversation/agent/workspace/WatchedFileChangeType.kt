/*
 * Kinds of file change, each with a numeric id.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import kotlin.jvm.JvmField

enum class WatchedFileChangeType(val id: Int) {
    CREATED(1),
    CHANGED(2),
    DELETED(3);

    companion object {
        /**
         * Gson serializer writing the numeric id instead of the constant's name; it applies only
         * once registered.
         */
        @JvmField
        val typeAdapter = JsonSerializer<WatchedFileChangeType> { src, _, _ ->
            JsonPrimitive(src.id)
        }
    }
}
