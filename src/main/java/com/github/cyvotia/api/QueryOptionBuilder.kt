/*
 * Collects query options into a key-typed map and turns them into a QueryOption. Most setters
 * overwrite their key, so the last call wins. withContextFiles appends instead, and the on*
 * methods create one QueryCallback on first use and register into it. build copies the map, but
 * the callback is shared by reference, so listeners added after build still reach it.
 */
package com.github.cyvotia.api

import com.github.cyvotia.chat.input.ChatMode
import com.intellij.openapi.vfs.VirtualFile

class QueryOptionBuilder {
    private val options = mutableMapOf<QueryOptionKey<*>, Any>()

    /**
     * This unchecked cast holds only because set accepts a value of the key's own type.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <TOption : Any> get(key: QueryOptionKey<TOption>): TOption? = options[key] as TOption?

    internal fun <TOption : Any> set(key: QueryOptionKey<TOption>, value: TOption) {
        options[key] = value
    }

    internal fun build(): QueryOption = QueryOption(options.toMap())

    fun withNewSession() = set(QueryOptionKey.SessionId, SessionIdOption.NewSession)

    fun withCurrentSession() = set(QueryOptionKey.SessionId, SessionIdOption.CurrentSession)

    fun withExistingSession(sessionId: String) = set(QueryOptionKey.SessionId, SessionIdOption.ExistingSession(sessionId))

    fun withSessionIdReceiver(receiver: (String) -> Unit) = set(QueryOptionKey.SessionIdReceiver, receiver)

    fun showWelcomeMessage() = set(QueryOptionKey.WelcomeMessage, WelcomeMessageOption.Show)

    fun hideWelcomeMessage() = set(QueryOptionKey.WelcomeMessage, WelcomeMessageOption.Hide)

    fun withInput(input: String) = set(QueryOptionKey.Input, input)

    fun replaceContextFiles(files: List<VirtualFile>) = set(QueryOptionKey.ContextFiles, files)

    /**
     * Appends, so withContextFiles(a) then withContextFiles(b, c) stores [a, b, c]. Use
     * replaceContextFiles to overwrite the list.
     */
    fun withContextFiles(vararg files: VirtualFile) {
        val current = get(QueryOptionKey.ContextFiles) ?: emptyList()
        set(QueryOptionKey.ContextFiles, current + files)
    }

    /**
     * Private, so Ask and Agent are the only modes callers can pick.
     */
    private fun withChatMode(mode: ChatMode) = set(QueryOptionKey.ChatMode, mode)

    fun withAskMode() = withChatMode(ChatMode.Ask)

    fun withAgentMode() = withChatMode(ChatMode.Agent)

    fun onComplete(listener: () -> Unit) {
        // Get-or-create, so all three on* methods register into the same QueryCallback.
        val callback = get(QueryOptionKey.Callback) ?: QueryCallback().also { set(QueryOptionKey.Callback, it) }
        callback.registerOnComplete(listener)
    }

    fun onError(listener: (String, Int?, String?, String?, String?) -> Unit) {
        val callback = get(QueryOptionKey.Callback) ?: QueryCallback().also { set(QueryOptionKey.Callback, it) }
        callback.registerOnError(listener)
    }

    fun onCancel(listener: () -> Unit) {
        val callback = get(QueryOptionKey.Callback) ?: QueryCallback().also { set(QueryOptionKey.Callback, it) }
        callback.registerOnCancel(listener)
    }

}
