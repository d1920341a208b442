/*
 * Keeps the MCP server configuration in an mcp.json file under a per-user config directory,
 * creating it from a commented template on first access, and tracks which credential placeholders
 * it uses. Reads come in two forms: raw text for editing, and a servers-only JSON string where
 * each ${input:NAME} placeholder is swapped for a stored credential keyed by server name and input
 * name. Each substituted read first collects the current placeholder keys and compares them with
 * lastKnownTokens in the persisted state. When they differ, it schedules the credential service to
 * reconcile old and new keys. Saving reparses and pretty-prints the given text before writing it.
 */
package com.github.cyvotia.mcp.service

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

/**
 * Service for managing MCP configuration files
 */
@State(
    name = "McpConfigurationService",
    storages = [Storage("mcp-configuration.xml")]
)
/**
 * Application-level service whose persisted state holds only lastKnownTokens; the contents of
 * mcp.json are not part of that state.
 */
@Service
class McpConfigurationService : PersistentStateComponent<McpConfigurationState> {
    private val LOG = Logger.getInstance(McpConfigurationService::class.java)

    private var state = McpConfigurationState()

    /**
     * Looked up on first use rather than at construction, and shared by the replacement step and
     * the store, get and remove wrappers below.
     */
    private val credentialService by lazy {
        ApplicationManager.getApplication().getService(McpCredentialService::class.java)
    }

    companion object {
        const val CONFIG_FILENAME = "mcp.json"

        // Matches ${input:NAME} placeholders; group 1 is the input name
        val CREDENTIAL_PATTERN = Pattern.compile("\\$\\{input:([^}]+)\\}")

        fun getInstance(): McpConfigurationService =
            ApplicationManager.getApplication().getService(McpConfigurationService::class.java)
    }

    /**
     * Written only into a newly created, empty config file. Its servers object holds nothing but
     * // comment lines, which Gson's default lenient parsing accepts, so the template parses to an
     * empty servers object with no tokens.
     */
    private val DEFAULT_CONFIG = """
{
    "servers": {
        // add your MCP servers configuration here. 
        // support both local(stdio) and remote(SSE/Streamable HTTP) servers.
        // reference: https://docs.github.com/en/copilot/customizing-copilot/extending-copilot-chat-with-mcp?tool=jetbrains
        // example:
        // "my-mcp-server": {
        //     "type": "stdio",
        //     "command": "my-command",
        //     "args": [],
        //     "env": {
        //         "TOKEN": "my_token"
        //     }
        // },
        // "github": {
        //     "url": "https://api.githubcopilot.com/mcp/",
        //     "requestInit": {
        //         "headers": {
        //             "Authorization": "Bearer my_token"
        //         }
        //     }
        // }
    }
}""".trimIndent()

    /**
     * Gets the MCP servers configuration from the file, with credential placeholders replaced
     */
    fun getMcpServersConfigurationFromFile(): McpServersConfiguration {
        // Every failure path, including I/O errors from getConfigFile and malformed JSON, ends in
        // valid=false with empty content rather than an exception.
        return try {
            val file = getConfigFile()
            if (!file.exists()) {
                return McpServersConfiguration(valid = false, content = "")
            }

            val content = file.readText().trim()
            val gson = Gson()
            // Gson returns null for empty input, so a file holding only whitespace, which the trim
            // reduces to an empty string, takes this branch.
            val json = gson.fromJson(content, JsonObject::class.java)
            if (json == null) {
                LOG.warn("Empty file: $CONFIG_FILENAME")
                return McpServersConfiguration(valid = false, content = "")
            }

            // If "servers" exists but is not an object, the cast inside getAsJsonObject throws and
            // the catch below returns an invalid result.
            val servers = json.getAsJsonObject("servers")
            if (servers != null) {
                // Extract special tokens and update credentials if needed
                val specialTokens = extractSpecialTokens(servers)
                // This runs on every substituted read, so reading the file is also what drives
                // credential reconciliation.
                updateCredentialsIfNeeded(specialTokens)

                // Create a copy of servers JSON object for modification
                val modifiedServers = servers.deepCopy()
                // Only the servers object is returned, so {"servers":{"a":{...}}} becomes
                // {"a":{...}} with placeholders filled in.
                val replacedServers = replaceTokensInJsonObject(modifiedServers, specialTokens)

                val stringified = replacedServers.toString()
                return McpServersConfiguration(valid = true, content = stringified)
            }

            LOG.warn("No 'servers' configuration found in $CONFIG_FILENAME")
            McpServersConfiguration(valid = false, content = "")
        } catch (e: Exception) {
            LOG.error("Failed to parse $CONFIG_FILENAME for MCP Configuration", e)
            McpServersConfiguration(valid = false, content = "")
        }
    }

    /**
     * Get MCP servers configuration for MCP Configuration
     * This method reads the original file content without substituting tokens
     */
    fun getConfigurationContent(): McpServersConfiguration {
        // Returns the text exactly as stored, comments and placeholders included; valid only means
        // the file could be read, not that it parses.
        return try {
            val file = getConfigFile()
            if (!file.exists()) {
                return McpServersConfiguration(valid = false, content = "")
            }

            val content = file.readText()
            McpServersConfiguration(valid = true, content = content)
        } catch (e: Exception) {
            LOG.error("Failed to read $CONFIG_FILENAME for MCP Configuration", e)
            McpServersConfiguration(valid = false, content = "")
        }
    }

    /**
     * Saves MCP configuration content to file
     */
    fun saveConfiguration(content: String) {
        try {
            val file = getConfigFile()
            // Format the JSON before saving
            val gson = Gson()
            val jsonObject = gson.fromJson(content, JsonObject::class.java)
            val formattedJson = GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create()
                .toJson(jsonObject)

            file.writeText(formattedJson)
            LOG.info("Saved MCP configuration to: ${file.absolutePath}")
        } catch (e: Exception) {
            LOG.error("Failed to save MCP configuration", e)
            // Unlike the read methods, failures here reach the caller, wrapped as IOException.
            throw IOException("Failed to save MCP configuration", e)
        }
    }

    /**
     * Gets configuration file
     */
    fun getConfigFile(): File {
        val configDir = getConfigPath()
        val file = File(configDir, CONFIG_FILENAME)

        // Directory, file and template are created only when the file is missing; an existing
        // file, even an empty one, is returned untouched.
        if (!file.exists()) {
            try {
                // Create directory if it doesn't exist
                if (!configDir.exists()) {
                    configDir.mkdirs()
                }

                // Double-check directory was created successfully
                if (!configDir.exists()) {
                    throw IOException("Failed to create config directory: ${configDir.absolutePath}")
                }

                // Create file with default content
                file.createNewFile()
                if (!file.exists()) {
                    throw IOException("Failed to create config file: ${file.absolutePath}")
                }

                // Write default content
                if (file.length() == 0L) {
                    file.writeText(DEFAULT_CONFIG)
                    LOG.info("Created MCP configuration file at: ${file.absolutePath}")
                }
            } catch (e: Exception) {
                LOG.error("Failed to create or initialize $CONFIG_FILENAME at ${file.absolutePath}", e)
                // Any creation failure surfaces as IOException, which the read methods catch and
                // turn into invalid or empty results.
                throw IOException("Failed to create MCP configuration file", e)
            }
        }

        return file
    }

    /**
     * Gets configuration path
     */
    private fun getConfigPath(): File {
        val xdgConfigHome = System.getenv("XDG_CONFIG_HOME")
        val userHome = System.getProperty("user.home")

        // Example: XDG_CONFIG_HOME=/home/u/.cfg gives /home/u/.cfg/github-copilot, with no
        // intellij subfolder. A relative or unset value falls through to the OS default, e.g.
        // ~/.config/github-copilot/intellij on Linux and macOS.
        return if (xdgConfigHome?.let { File(it).isAbsolute } == true) {
            // Use XDG_CONFIG_HOME
            File(xdgConfigHome, "github-copilot")
        } else if (SystemInfo.isWindows) {
            // Windows standard configuration
            val localAppData = System.getenv("LOCALAPPDATA")
            // The Windows fallback order is LOCALAPPDATA, then USERPROFILE, then user.home. The
            // last two have AppData/Local added, and each path ends in github-copilot/intellij.
            if (localAppData != null) {
                File(localAppData, "github-copilot/intellij")
            } else {
                val userProfile = System.getenv("USERPROFILE") ?: userHome
                File(userProfile, "AppData/Local/github-copilot/intellij")
            }
        } else {
            // Unix standard configuration
            File(userHome, ".config/github-copilot/intellij")
        }
    }

    // PersistentStateComponent implementation

    override fun getState(): McpConfigurationState {
        return state
    }

    /**
     * The instance is replaced wholesale, so lastKnownTokens afterwards comes entirely from
     * storage.
     */
    override fun loadState(state: McpConfigurationState) {
        this.state = state
    }

    /**
     * Initialize the service
     */
    override fun initializeComponent() {
        // Initialize lastKnownTokens with current tokens if empty
        if (state.lastKnownTokens.isEmpty()) {
            // Seeding from the current file means the first substituted read sees no change,
            // instead of reconciling every token against an empty previous list. This also reads,
            // and if missing creates, the config file during service startup.
            try {
                val currentTokens = getSpecialTokensSafely()
                state.lastKnownTokens = currentTokens
            } catch (e: Exception) {
                LOG.warn("Failed to initialize special tokens during component initialization", e)
                state.lastKnownTokens = emptyList()
            }
        }
    }

    /**
     * Update credentials if tokens have changed
     */
    private fun updateCredentialsIfNeeded(currentTokens: List<String>) {
        // List equality is order-sensitive, so reordering placeholders counts as a change, e.g.
        // [a_X, b_Y] versus [b_Y, a_X].
        try {
            val previousTokens = state.lastKnownTokens

            // Check if tokens have changed
            if (currentTokens != previousTokens) {
                // Defer the credential update via invokeLater
                ApplicationManager.getApplication().invokeLater {
                    try {
                        // previousTokens was captured before the state is overwritten below, so
                        // this deferred call still receives the old list.
                        credentialService.updateCredentials(currentTokens, previousTokens)
                        LOG.debug("Successfully updated credentials for ${currentTokens.size} tokens")
                    } catch (e: Exception) {
                        LOG.warn("Failed to update credentials in background", e)
                    }
                }

                // Update last known tokens
                state.lastKnownTokens = currentTokens
            }
        } catch (e: Exception) {
            // The state is updated even when scheduling fails, so the next read will not retry
            // this change.
            LOG.warn("Failed to schedule credential update", e)
            // Still update the state
            state.lastKnownTokens = currentTokens
        }
    }

    /**
     * Store a token credential
     */
    fun storeTokenCredential(tokenKey: String, value: String) {
        // Replacement looks credentials up under serverName_inputName keys, e.g. github_TOKEN, so
        // values stored under any other key are never substituted.
        credentialService.storeCredential(tokenKey, value)
    }

    /**
     * Get a token credential by key
     */
    fun getTokenCredential(tokenKey: String): String? {
        return credentialService.getCredential(tokenKey)
    }

    /**
     * Remove a token credential
     */
    fun removeTokenCredential(tokenKey: String) {
        credentialService.removeCredential(tokenKey)
    }

    /**
    * Get special tokens safely without throwing exceptions
    */
    private fun getSpecialTokensSafely(): List<String> {
        // An empty file makes json null, so the servers lookup throws and the catch returns an
        // empty list. Failures are logged at warn level, where getSpecialTokens uses error.
        return try {
            val file = getConfigFile()
            if (!file.exists()) {
                emptyList()
            } else {
                val content = file.readText()
                val gson = Gson()
                val json = gson.fromJson(content, JsonObject::class.java)
                val servers = json.getAsJsonObject("servers")
                servers?.let { extractSpecialTokens(it) } ?: emptyList()
            }
        } catch (e: Exception) {
            LOG.warn("Failed to safely extract special tokens", e)
            emptyList()
        }
    }

    /**
    * Get special tokens from configuration
    */
    fun getSpecialTokens(): List<String> {
        // Only reads and extracts keys; it neither updates lastKnownTokens nor triggers credential
        // reconciliation.
        return try {
            val file = getConfigFile()
            if (!file.exists()) {
                emptyList()
            } else {
                val content = file.readText()
                val gson = Gson()
                val json = gson.fromJson(content, JsonObject::class.java)
                val servers = json.getAsJsonObject("servers")
                if (servers != null) extractSpecialTokens(servers) else emptyList()
            }
        } catch (e: Exception) {
            LOG.error("Failed to extract special tokens from $CONFIG_FILENAME", e)
            emptyList()
        }
    }

    /**
     * Replaces credential placeholders in each server configuration of the given object.
     * String values matching CREDENTIAL_PATTERN are replaced with stored credentials.
     */
    private fun replaceTokensInJsonObject(jsonObject: JsonObject, specialTokens: List<String>): JsonObject {
        // Recursively traverse through the JSON structure
        for ((serverName, serverConfig) in jsonObject.entrySet()) {
            // Only top-level entries whose value is an object are treated as servers, and each
            // entry's key becomes the prefix of its credential keys.
            if (serverConfig.isJsonObject) {
                replaceTokensInJsonElement(serverConfig.asJsonObject, serverName, specialTokens)
            }
        }
        return jsonObject
    }

    /**
    * Recursively replaces known credential placeholders in string values with credentials
    * from the credential service
    */
    private fun replaceTokensInJsonElement(element: JsonElement, serverName: String, specialTokens: List<String>) {
        when {
            element.isJsonObject -> {
                val obj = element.asJsonObject
                val keysToUpdate = mutableListOf<String>()
                val newValues = mutableMapOf<String, String>()

                for (entry in obj.entrySet()) {
                    val key = entry.key
                    val value = entry.value

                    when {
                        // Example: under server github, "Bearer ${input:TOKEN}" becomes "Bearer "
                        // followed by the credential stored for github_TOKEN. Placeholders whose
                        // key was not extracted, or that have no stored value, stay as written.
                        value.isJsonPrimitive && value.asJsonPrimitive.isString -> {
                            val stringValue = value.asString
                            var replacedValue = stringValue

                            // Replace all credential patterns in the string
                            val matcher = CREDENTIAL_PATTERN.matcher(stringValue)
                            // Matching runs over the original string, so a credential that itself
                            // contains ${input:...} is not expanded again. replace() swaps every
                            // copy of the same placeholder on its first match.
                            while (matcher.find()) {
                                val fullMatch = matcher.group(0) // ${input:TOKEN_KEY}
                                val tokenKey = matcher.group(1) // TOKEN_KEY

                                if (specialTokens.contains("${serverName}_${tokenKey}")) {
                                    // Get actual credential from storage
                                    val actualCredential =
                                        credentialService.getCredential("${serverName}_${tokenKey}")
                                    if (actualCredential != null) {
                                        replacedValue = replacedValue.replace(
                                            fullMatch,
                                            actualCredential
                                        )
                                        LOG.debug("Replaced \\\${input:$tokenKey} with credential for server $serverName")
                                    } else {
                                        LOG.warn("No credential found for token: ${serverName}_${tokenKey}")
                                    }
                                }
                            }

                            // If value changed, mark for update
                            if (replacedValue != stringValue) {
                                keysToUpdate.add(key)
                                newValues[key] = replacedValue
                            }
                        }

                        else -> {
                            // Recursively process nested objects/arrays
                            replaceTokensInJsonElement(value, serverName, specialTokens)
                        }
                    }
                }

                // Update all modified values
                for (key in keysToUpdate) {
                    // Writes wait until after the entry loop, so the object is not changed while
                    // its entry set is being iterated.
                    val newValue = newValues[key]
                    obj.addProperty(key, newValue)
                }
            }

            element.isJsonArray -> {
                val array = element.asJsonArray
                // Plain string items in an array match no branch of this when. A temporary one-key
                // object routes each item through the string case, and set() writes the result
                // back.
                for (i in 0 until array.size()) {
                    // Each item goes through the object branch so string items are replaced too
                    val holder = JsonObject().apply { add("item", array.get(i)) }
                    replaceTokensInJsonElement(holder, serverName, specialTokens)
                    array.set(i, holder.get("item"))
                }
            }
        }
    }

    private fun extractSpecialTokens(servers: JsonObject): List<String> {
        val specialTokens = mutableListOf<String>()

        // Recursively traverse through the JSON structure to find all tokens
        for ((serverName, serverConfig) in servers.entrySet()) {
            if (serverConfig.isJsonObject) {
                extractTokensFromJsonElement(serverConfig, serverName, CREDENTIAL_PATTERN, specialTokens)
            }
        }

        // distinct keeps first-seen order. Two servers a and b both using ${input:KEY} give a_KEY
        // and b_KEY, while repeats inside one server collapse to a single key.
        return specialTokens.distinct()
    }

    private fun extractTokensFromJsonElement(
        element: JsonElement,
        serverName: String,
        pattern: Pattern,
        tokens: MutableList<String>
    ) {
        when {
            element.isJsonObject -> {
                val obj = element.asJsonObject
                for ((_, value) in obj.entrySet()) {
                    extractTokensFromJsonElement(value, serverName, pattern, tokens)
                }
            }

            element.isJsonArray -> {
                val array = element.asJsonArray
                for (item in array) {
                    extractTokensFromJsonElement(item, serverName, pattern, tokens)
                }
            }

            // Only string primitives are scanned; numbers, booleans and JSON null add no keys.
            element.isJsonPrimitive -> {
                val primitive = element.asJsonPrimitive
                if (primitive.isString) {
                    val value = primitive.asString
                    val matcher = pattern.matcher(value)
                    while (matcher.find()) {
                        // Group 1 stops at the first closing brace, so ${input:A} under server s
                        // adds the key s_A.
                        val tokenKey = matcher.group(1) // Extract the INPUT_NAME
                        tokens.add("${serverName}_${tokenKey}")
                    }
                }
            }
        }
    }
}
