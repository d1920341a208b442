/*
 * Reads and writes MCP sampling settings kept as one JSON object in sampling.json, next to the MCP
 * configuration file. Each top-level key is a server name, except one reserved key that holds the
 * global allowedModels list. Every read parses the file again, and writes rebuild the object but
 * rewrite the file only when its serialized form has changed. getEffectiveSamplingConfig merges a
 * server's entry with the global list and the defaults, and model IDs are normalized to families
 * using maps built once in init.
 */
package com.github.cyvotia.mcp.service

import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getCopilotModelsByScope
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.io.IOException

private const val DEFAULT_MODEL = "gpt-4.1"

@Service
class McpSamplingConfigurationService {
    /**
     * In results read from the file, a null field means the key was absent, and
     * getEffectiveSamplingConfig fills such nulls from defaultSamplingConfig. For allowedModels,
     * null (fall back to the global list) differs from an empty list (an explicit []). The
     * constructor defaults match defaultSamplingConfig.
     */
    data class SamplingConfig(
        val allowedModels: List<String>? = listOf("gpt-4.1"),
        val allowedDuringChat: Boolean? = true,
        val allowedOutsideChat: Boolean? = true,
        val alwaysAllow: Boolean? = false,
        val alwaysDeny: Boolean? = false,
    )

    /**
     * Returns only what the server's own entry contains, with null for each absent key. It returns
     * null when the file is blank, when the server has no entry, or on any exception, such as an
     * entry that is not an object, because asJsonObject then throws and the catch handles it.
     */
    fun getSamplingConfig(serverName: String): SamplingConfig? {
        try {
            val samplingContent = getConfigurationContent()
            if (samplingContent.isBlank()) {
                return null
            }

            val root = parseContent(samplingContent) ?: return null

            val serverConfig = root.get(serverName)?.asJsonObject ?: return null

            // A JSON array becomes a list of strings, and [] stays an empty list. Any other value,
            // or a missing key, gives null. For example, "allowedModels": "gpt-4.1" (a string)
            // gives null, so the server falls back to the global list.
            val rawAllowed = serverConfig.get("allowedModels")?.let {
                when {
                    it.isJsonArray && it.asJsonArray.size() == 0 -> emptyList<String>()
                    it.isJsonArray -> it.asJsonArray.map { el -> el.asString }
                    else -> null
                }
            }

            return SamplingConfig(
                allowedModels = normalizeToModelFamilies(rawAllowed),
                allowedDuringChat = serverConfig.get("allowedDuringChat")?.asBoolean,
                allowedOutsideChat = serverConfig.get("allowedOutsideChat")?.asBoolean,
                alwaysAllow = serverConfig.get("alwaysAllow")?.asBoolean,
                alwaysDeny = serverConfig.get("alwaysDeny")?.asBoolean,
            )
        } catch (e: Exception) {
            LOG.warn("Failed to read sampling config for server '$serverName'", e)
            return null
        }
    }

    /**
     * allowedModels comes, in order, from the file's global entry (an explicit [] included), then
     * from the application settings list if it is non-empty, then from defaultSamplingConfig.
     * Every other field always comes from the defaults. Example: no global key and settings ["x"]
     * gives ["x"] after normalization.
     */
    fun getGlobalSamplingConfig(): SamplingConfig {
        try {
            val samplingContent = getConfigurationContent()
            val settings = CopilotApplicationSettings.settings()

            val globalFromFile = if (samplingContent.isNotBlank()) {
                parseContent(samplingContent)?.get(GLOBAL_SAMPLING_CONFIG_KEY)?.asJsonObject
            } else {
                null
            }

            val fileAllowedModels = globalFromFile?.get("allowedModels")?.let {
                when {
                    it.isJsonArray && it.asJsonArray.size() == 0 -> emptyList<String>()
                    it.isJsonArray -> it.asJsonArray.map { el -> el.asString }
                    else -> null
                }
            }

            val effectiveAllowedModels = when {
                fileAllowedModels != null -> fileAllowedModels
                // An empty settings list counts as unset, so unlike an empty list in the file it
                // falls through to the default list.
                settings.mcpSamplingAllowedModels.isNotEmpty() ->
                    settings.mcpSamplingAllowedModels.toList()
                else -> defaultSamplingConfig.allowedModels
            }

            return defaultSamplingConfig.copy(
                allowedModels = normalizeToModelFamilies(effectiveAllowedModels),
            )
        } catch (e: Exception) {
            LOG.warn("Failed to read global sampling config", e)
            // On failure the defaults are returned without normalization.
            return defaultSamplingConfig
        }
    }

    /**
     * Only allowedModels from the config is used, and its boolean fields are ignored. The settings
     * list is changed before the file, so if writing the file fails the settings already hold the
     * new list while the method returns false.
     */
    fun setGlobalSamplingConfig(config: SamplingConfig): Boolean =
        try {
            val settings = CopilotApplicationSettings.settings()
            settings.mcpSamplingAllowedModels.clear()
            config.allowedModels?.let { settings.mcpSamplingAllowedModels.addAll(it) }

            val samplingContent = getConfigurationContent()
            val root = parseContent(samplingContent) ?: JsonObject()
            // Compact serialization of the parsed file, compared with the result below so an
            // unchanged configuration is not rewritten.
            val originalJson = gson.toJson(root)

            val globalObj = root.get(GLOBAL_SAMPLING_CONFIG_KEY)?.asJsonObject ?: JsonObject()
            when {
                config.allowedModels == null -> globalObj.remove("allowedModels")
                config.allowedModels.isEmpty() -> globalObj.add("allowedModels", JsonArray())
                else -> {
                    val array = JsonArray()
                    config.allowedModels.forEach { array.add(it) }
                    globalObj.add("allowedModels", array)
                }
            }

            // A global entry left with no keys is dropped from the file completely.
            if (globalObj.entrySet().isEmpty()) {
                root.remove(GLOBAL_SAMPLING_CONFIG_KEY)
            } else {
                root.add(GLOBAL_SAMPLING_CONFIG_KEY, globalObj)
            }

            val newJson = gson.toJson(root)
            if (newJson != originalJson) {
                saveConfiguration(newJson)
            }
            true
        } catch (e: Exception) {
            LOG.error("Failed to save global sampling config", e)
            false
        }

    /**
     * Example: a server entry {"alwaysAllow": true} with no allowedModels, and a global list
     * ["gpt-4.1"], gives allowedModels ["gpt-4.1"], alwaysAllow true and the other booleans from
     * the defaults. A server with no entry gets the defaults with the global list.
     */
    fun getEffectiveSamplingConfig(serverName: String): SamplingConfig {
        val serverConfig = getSamplingConfig(serverName)
        val globalConfig = getGlobalSamplingConfig()

        val effectiveAllowedModels = serverConfig?.allowedModels ?: globalConfig.allowedModels

        return if (serverConfig != null) {
            // Boolean fields missing from the file are filled from defaults.
            serverConfig.copy(
                allowedModels = effectiveAllowedModels,
                allowedDuringChat = serverConfig.allowedDuringChat ?: defaultSamplingConfig.allowedDuringChat,
                allowedOutsideChat = serverConfig.allowedOutsideChat ?: defaultSamplingConfig.allowedOutsideChat,
                alwaysAllow = serverConfig.alwaysAllow ?: defaultSamplingConfig.alwaysAllow,
                alwaysDeny = serverConfig.alwaysDeny ?: defaultSamplingConfig.alwaysDeny,
            )
        } else {
            defaultSamplingConfig.copy(allowedModels = effectiveAllowedModels)
        }
    }

    /**
     * Boolean fields are stored only where they differ from the defaults, and a null allowedModels
     * removes the key so the server falls back to the global list. Example: SamplingConfig()
     * stores {"allowedModels": ["gpt-4.1"]}, because the list is never compared with the default.
     */
    fun setSamplingConfig(serverName: String, config: SamplingConfig): Boolean =
        try {
            val samplingContent = getConfigurationContent()
            val root = parseContent(samplingContent) ?: JsonObject()
            val originalJson = gson.toJson(root)

            val serverConfig = root.get(serverName)?.asJsonObject ?: JsonObject()

            when {
                config.allowedModels == null -> serverConfig.remove("allowedModels")
                config.allowedModels.isEmpty() -> serverConfig.add("allowedModels", JsonArray())
                else -> {
                    val array = JsonArray()
                    config.allowedModels.forEach { array.add(it) }
                    serverConfig.add("allowedModels", array)
                }
            }

            applyBool(serverConfig, "allowedDuringChat", config.allowedDuringChat, defaultSamplingConfig.allowedDuringChat)
            applyBool(serverConfig, "allowedOutsideChat", config.allowedOutsideChat, defaultSamplingConfig.allowedOutsideChat)
            applyBool(serverConfig, "alwaysAllow", config.alwaysAllow, defaultSamplingConfig.alwaysAllow)
            applyBool(serverConfig, "alwaysDeny", config.alwaysDeny, defaultSamplingConfig.alwaysDeny)

            // An entry left with no keys is removed, so the server reads back as having no entry,
            // that is, the defaults plus the global list.
            if (serverConfig.entrySet().isEmpty()) {
                root.remove(serverName)
            } else {
                root.add(serverName, serverConfig)
            }

            val newJson = gson.toJson(root)
            if (newJson != originalJson) {
                saveConfiguration(newJson)
            }
            true
        } catch (e: Exception) {
            LOG.error("Failed to save sampling config for server '$serverName'", e)
            false
        }


    /**
     * Get the directory path where sampling.json is stored
     */
    fun getSamplingConfigPath(): File {
        // sampling.json lives in the same directory as the MCP configuration file.
        val mcpDir = McpConfigurationService.getInstance().getConfigFile().parentFile
        return mcpDir!!
    }

    /**
     * Get the sampling.json file, creating it if it doesn't exist
     */
    fun getSamplingConfigFile(): File {
        // Called on every read and write, so even reading creates the directory and the file when
        // they are missing. Any failure is logged and rethrown as IOException.
        val configDir = getSamplingConfigPath()
        val configFile = File(configDir, "sampling.json")

        if (!configFile.exists()) {
            try {
                // Ensure the directory exists first
                if (!configDir.exists()) {
                    configDir.mkdirs()
                }

                // Verify directory was created
                if (!configDir.exists()) {
                    throw IOException("Failed to create config directory: ${configDir.absolutePath}")
                }

                // Create the file
                configFile.createNewFile()

                // Verify file was created
                if (!configFile.exists()) {
                    throw IOException("Failed to create sampling config file: ${configFile.absolutePath}")
                }

                // Initialize with default content
                if (configFile.length() == 0L) {
                    configFile.writeText(DEFAULT_CONFIG)
                    LOG.info("Created sampling configuration file at: ${configFile.absolutePath}")
                }
            } catch (e: Exception) {
                LOG.error("Failed to create or initialize sampling.json at ${configFile.absolutePath}", e)
                throw IOException("Failed to create sampling configuration file", e)
            }
        }

        return configFile
    }

    /**
     * Read the content of the sampling.json file
     */
    fun getConfigurationContent(): String {
        // Any failure, including failure to create the file, is logged and gives "", which callers
        // treat as no configuration.
        return try {
            val configFile = getSamplingConfigFile()
            if (configFile.exists()) {
                configFile.readText()
            } else {
                ""
            }
        } catch (e: Exception) {
            LOG.error("Failed to read sampling.json for MCP Sampling Configuration", e)
            ""
        }
    }

    /**
     * Save the configuration content to sampling.json
     */
    fun saveConfiguration(content: String) {
        // The text is parsed again as a JsonObject and written pretty-printed. A parse or write
        // failure is rethrown as IOException, which the setters catch and turn into a false
        // result.
        try {
            val configFile = getSamplingConfigFile()

            // Validate JSON format
            val jsonObject = gson.fromJson(content, JsonObject::class.java)

            // Write with pretty printing
            val gsonPretty = GsonBuilder().setPrettyPrinting().create()
            configFile.writeText(gsonPretty.toJson(jsonObject))

            LOG.info("Saved sampling configuration to: ${configFile.absolutePath}")
        } catch (e: Exception) {
            LOG.error("Failed to save sampling configuration", e)
            throw IOException("Failed to save sampling configuration", e)
        }
    }

    /**
     * Blank input gives null. Malformed JSON throws from Gson and is left to the caller's catch
     * block.
     */
    private fun parseContent(json: String): JsonObject? {
        if (json.isBlank()) {
            return null
        }

        val gson = Gson()
        return gson.fromJson(json, JsonObject::class.java)
    }

    private fun JsonObject.getOrCreateObject(name: String): JsonObject {
        val existing = getAsJsonObject(name)
        if (existing != null) {
            return existing
        }
        val created = JsonObject()
        add(name, created)
        return created
    }

    private fun compareList(a: List<String>?, b: List<String>?): Boolean {
        if (a == null && b == null) return true
        if (a == null || b == null) return false
        return a.size == b.size && a.toSet() == b.toSet()
    }

    /**
     * Writes the key only when the value is non-null and differs from the default, and otherwise
     * removes it so the default applies on read. Example: alwaysAllow=true against a default of
     * false is written, while alwaysAllow=false or null removes the key.
     */
    private fun applyBool(sampling: JsonObject, key: String, value: Boolean?, defaultVal: Boolean?) {
        if (value != null && value != defaultVal) {
            sampling.addProperty(key, value)
        } else {
            sampling.remove(key)
        }
    }

    /**
     * Null stays null and empty stays empty, so the difference between fall back and no models
     * survives. Each ID that appears as a model name becomes its family, and any other ID is kept
     * as it is. distinct() then keeps the first occurrence of each. Example: names A and B in
     * family F, plus "custom", give ["F", "custom"].
     */
    private fun normalizeToModelFamilies(modelIds: List<String>?): List<String>? {
        if (modelIds == null) return null
        if (modelIds.isEmpty()) return emptyList()

        return try {
            modelIds.map { modelId ->
                when {
                    // Map a known model name to its family
                    nameToFamilyMap.containsKey(modelId) -> nameToFamilyMap[modelId]!!
                    // If it's already a family, return as-is
                    familySet.contains(modelId) -> modelId
                    // Return as-is for unknown models (allow manual configuration)
                    else -> modelId
                }
            }.distinct()
        } catch (e: Exception) {
            LOG.warn("Failed to normalize model identifiers, returning as-is", e)
            modelIds
        }
    }

    /**
     * Initialize model name→family and family cache for efficient lookups
     * Includes both CopilotModels and BYOKCopilotModels for unified coverage
     */
    private fun initializeModelMappings(): Pair<Map<String, String>, Set<String>> {
        // Covers agent-panel models from both Copilot and BYOK. If BYOK lookup fails, only Copilot
        // models are used. Any other failure leaves both caches empty, so normalization passes IDs
        // through unchanged. With associate, a later entry for the same model name overrides an
        // earlier one, so BYOK entries win over Copilot ones.
        return try {
            val copilotModelService = CopilotModelService()
            val byokModelService = BYOKModelService()

            // Get all models for agent panel (both Copilot and BYOK)
            val copilotModels = copilotModelService.getCopilotModelsByScope(ModelScope.AGENT_PANEL.toString())
            val byokModels = try {
                byokModelService.getBYOKRegisteredCopilotModels()
                    .filter { it.scopes.contains(ModelScope.AGENT_PANEL.toString()) }
            } catch (e: Exception) {
                // BYOK models might not be available
                emptyList()
            }

            val allModels = copilotModels + byokModels

            // Create name→family mapping for identifier normalization
            val nameToFamily = allModels.associate { model ->
                model.modelName to model.modelFamily
            }

            // Create family set for validation
            val validFamilies = allModels.map { it.modelFamily }.toSet()

            Pair(nameToFamily, validFamilies)
        } catch (e: Exception) {
            LOG.warn("Failed to initialize model mappings, using empty cache", e)
            Pair(emptyMap(), emptySet())
        }
    }

    /**
     * Cache name → family mapping for identifier normalization
     */
    private val nameToFamilyMap: Map<String, String>

    /**
     * Cache all valid model families from both Copilot and BYOK models
     */
    private val familySet: Set<String>

    companion object {
        fun getInstance(): McpSamplingConfigurationService =
            ApplicationManager.getApplication().getService(McpSamplingConfigurationService::class.java)

        private val LOG: Logger = Logger.getInstance(McpSamplingConfigurationService::class.java)
        // Compact Gson used for change detection. saveConfiguration builds its own pretty-printing
        // instance for writing.
        private val gson = Gson()
        private val DEFAULT_CONFIG = "{}"

        const val GLOBAL_SERVER_NAME: String = "Global"
        // Top-level key in sampling.json that holds the global entry beside the per-server
        // entries.
        const val GLOBAL_SAMPLING_CONFIG_KEY: String = "github-copilot-global-sampling-config"

        // Baseline for reads and for applyBool's comparisons. Changing a value here also changes
        // the meaning of any existing file that leaves the key out.
        @JvmField
        val defaultSamplingConfig: SamplingConfig = SamplingConfig(
            allowedModels = listOf("gpt-4.1"),
            allowedDuringChat = true,
            allowedOutsideChat = true,
            alwaysAllow = false,
            alwaysDeny = false,
        )
    }

    /**
     * Model lists are read only once, when the service is created, so models registered later do
     * not affect normalization during this service's lifetime.
     */
    init {
        val (nameToFamily, families) = initializeModelMappings()
        nameToFamilyMap = nameToFamily
        familySet = families
    }
}
