/*
 * Read-only view over the map that QueryOptionBuilder.build produces. Each property looks up its
 * key and falls back to a default when the key is absent or holds another type: current session,
 * welcome shown, no context files and Ask mode, and null for the input, model and receiver.
 */
package com.github.cyvotia.api

import com.github.cyvotia.chat.input.ChatMode
import com.intellij.openapi.vfs.VirtualFile

/**
 * Represents the options for a query execution.
 */
class QueryOption internal constructor(private val options: Map<QueryOptionKey<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    val sessionIdOption: SessionIdOption
        get() = options[QueryOptionKey.SessionId] as? SessionIdOption ?: SessionIdOption.CurrentSession

    /**
     * Generic erasure means this cast checks only for a one-argument function, not its parameter
     * types.
     */
    @Suppress("UNCHECKED_CAST")
    val sessionIdReceiver: ((String) -> Unit)?
        get() = options[QueryOptionKey.SessionIdReceiver] as? ((String) -> Unit)

    val welcomeMessageOption: WelcomeMessageOption
        get() = options[QueryOptionKey.WelcomeMessage] as? WelcomeMessageOption ?: WelcomeMessageOption.Show

    val input: String?
        get() = options[QueryOptionKey.Input] as? String

    /**
     * Erasure means only the List type is checked here, not the element type.
     */
    @Suppress("UNCHECKED_CAST")
    val contextFiles: List<VirtualFile>
        get() = options[QueryOptionKey.ContextFiles] as? List<VirtualFile> ?: emptyList()

    val chatMode: ChatMode
        get() = options[QueryOptionKey.ChatMode] as? ChatMode ?: ChatMode.Ask

    val model: String?
        get() = options[QueryOptionKey.Model] as? String


    /**
     * With no stored callback, each read returns a new QueryCallback with no listeners, so events
     * fired on it reach nobody.
     */
    val callback: QueryCallback
        get() = options[QueryOptionKey.Callback] as? QueryCallback ?: QueryCallback()
}
