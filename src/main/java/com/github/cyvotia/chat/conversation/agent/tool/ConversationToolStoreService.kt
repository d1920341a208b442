/*
 * Persists the built-in tool list between sessions as a single JSON string field, which the
 * platform writes to ConversationToolStoreService.xml. getState hands the component itself to the
 * platform, and loadState copies the saved fields back into it. The getter and setter convert
 * between that string and LanguageModelTool lists with Gson.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil
import kotlin.jvm.JvmField

@Service
@State(name = "ConversationToolStoreService", storages = [Storage("ConversationToolStoreService.xml")])
class ConversationToolStoreService : PersistentStateComponent<ConversationToolStoreService> {
    internal val log = GitHubLogger(ConversationToolStoreService::class.java)

    @JvmField
    var builtInTools: String = ""

    override fun getState(): ConversationToolStoreService {
        return this
    }

    override fun loadState(state: ConversationToolStoreService) {
        XmlSerializerUtil.copyBean(state, this)
    }

    fun getBuiltInTools(): List<LanguageModelTool> {
        if (builtInTools.isEmpty()) {
            return emptyList()
        }

        val type = object : TypeToken<List<LanguageModelTool>>() {}.type
        return try {
            // A null parse result makes !! throw inside the try, so it ends as an empty list, as
            // malformed JSON does.
            Gson().fromJson<List<LanguageModelTool>>(builtInTools, type)!!
        } catch (e: Exception) {
            log.warn("Failed to deserialize builtInTools", e)
            emptyList()
        }
    }

    fun setBuiltInTools(toolsList: List<LanguageModelTool>) {
        builtInTools = try {
            Gson().toJson(toolsList)!!
        } catch (e: Exception) {
            // On failure the empty string is stored, so later reads return an empty list.
            log.error("Failed to serialize builtInTools", e)
            ""
        }
    }

    companion object {
        fun getInstance(): ConversationToolStoreService = service()
    }
}
