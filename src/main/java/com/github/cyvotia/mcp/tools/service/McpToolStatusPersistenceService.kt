package com.github.cyvotia.mcp.tools.service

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

/**
 * Service to persist and restore MCP tool statuses per mode in the application settings.
 * This service stores tool enable/disable statuses using the mode ID as a key, allowing
 * each mode to maintain its own tool configuration.
 */
@Service(Service.Level.APP)
@State(
    name = "McpToolStatusPersistenceService",
    storages = [Storage("McpToolStatusPersistenceService.xml")]
)
class McpToolStatusPersistenceService : PersistentStateComponent<McpToolStatusPersistenceService> {

    internal val log = GitHubLogger(McpToolStatusPersistenceService::class.java)

    companion object {
        fun getInstance(): McpToolStatusPersistenceService = service()
    }

    /**
     * JSON string storing tool statuses across all modes.
     * Structure: {"modeId1": {"toolId1": true, "toolId2": false}, "modeId2": {...}}
     */
    @JvmField
    var toolStatusByMode = ""

    /**
     * The service instance is its own state bean, so toolStatusByMode is persisted as one JSON
     * string inside the XML storage.
     */
    override fun getState() = this

    override fun loadState(state: McpToolStatusPersistenceService) = XmlSerializerUtil.copyBean(state, this)

    /**
     * Gets the tool statuses for a specific mode.
     *
     * @param chatModeId The ID of the chat mode.
     * @return A map of tool IDs to their enabled states, or empty map if not found.
     */
    fun getToolStatusForMode(chatModeId: String): Map<String, Boolean> {
        // An empty string means nothing has been stored yet. Unreadable JSON is logged and also
        // treated as no statuses.
        if (toolStatusByMode.isEmpty()) {
            return emptyMap()
        }

        val type = object : TypeToken<Map<String, Map<String, Boolean>>>() {}.type
        return try {
            val allModes: Map<String, Map<String, Boolean>> = Gson().fromJson(toolStatusByMode, type)
            allModes[chatModeId] ?: emptyMap()
        } catch (e: Exception) {
            log.warn("Failed to deserialize toolStatusByMode", e)
            emptyMap()
        }
    }

    /**
     * Sets the tool statuses for a specific mode.
     *
     * @param chatModeId The ID of the chat mode.
     * @param toolStatus Map of tool IDs to their enabled states.
     */
    fun setToolStatusForMode(chatModeId: String, toolStatus: Map<String, Boolean>) {
        val type = object : TypeToken<Map<String, Map<String, Boolean>>>() {}.type
        // If the stored JSON cannot be read, this starts from an empty map, so the next save keeps
        // only this mode and every other mode's statuses are lost.
        val allModes: MutableMap<String, Map<String, Boolean>> = try {
            if (toolStatusByMode.isEmpty()) {
                mutableMapOf()
            } else {
                Gson().fromJson(toolStatusByMode, type)
            }
        } catch (e: Exception) {
            log.warn("Failed to deserialize existing toolStatusByMode, creating new map", e)
            mutableMapOf()
        }

        // This replaces the mode's whole map rather than merging, so tools left out of toolStatus
        // lose their stored state.
        allModes[chatModeId] = toolStatus
        toolStatusByMode = try {
            Gson().toJson(allModes)
        } catch (e: Exception) {
            log.error("Failed to serialize toolStatusByMode", e)
            // If serialization fails, the previous string is kept, so this change is lost but the
            // earlier data stays intact.
            toolStatusByMode
        }
    }

    /**
     * Clears the tool statuses for a specific mode.
     *
     * @param chatModeId The ID of the chat mode to clear.
     */
    fun clearToolStatusForMode(chatModeId: String) {
        val type = object : TypeToken<Map<String, Map<String, Boolean>>>() {}.type
        val allModes: MutableMap<String, Map<String, Boolean>> = try {
            if (toolStatusByMode.isEmpty()) {
                return
            }
            Gson().fromJson(toolStatusByMode, type)
        } catch (e: Exception) {
            log.warn("Failed to deserialize toolStatusByMode for clearing", e)
            // Unlike the setter, unreadable stored data is left untouched rather than overwritten.
            return
        }

        allModes.remove(chatModeId)
        toolStatusByMode = try {
            Gson().toJson(allModes)
        } catch (e: Exception) {
            log.error("Failed to serialize toolStatusByMode after clear", e)
            toolStatusByMode
        }
    }
}
