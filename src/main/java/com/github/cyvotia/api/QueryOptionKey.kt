/*
 * Typed keys for the query option map. The private constructor makes the companion instances the
 * only keys, and lookups match by identity. The type parameter binds each key to its value type
 * for the builder's get and set.
 */
package com.github.cyvotia.api

import com.github.cyvotia.chat.input.ChatMode
import com.intellij.openapi.vfs.VirtualFile

class QueryOptionKey<TOption> private constructor() {
    companion object {
        @JvmStatic
        val SessionId = QueryOptionKey<SessionIdOption>()

        @JvmStatic
        val SessionIdReceiver = QueryOptionKey<(String) -> Unit>()

        @JvmStatic
        val WelcomeMessage = QueryOptionKey<WelcomeMessageOption>()

        @JvmStatic
        val Input = QueryOptionKey<String>()

        @JvmStatic
        val ContextFiles = QueryOptionKey<List<VirtualFile>>()

        @JvmStatic
        val ChatMode = QueryOptionKey<ChatMode>()

        @JvmStatic
        val Model = QueryOptionKey<String>()

        @JvmStatic
        val Callback = QueryOptionKey<QueryCallback>()
    }
}
