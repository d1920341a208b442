package com.github.cyvotia.mcp.registry.service

import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistry
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryArgument
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryGetAllowListCommand
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryGetServerCommand
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryListServersCommand
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryPackage
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryRemote
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryServerDetail
import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryServersResponse
import com.github.cyvotia.mcp.agent.rpc.command.RegistryAccessType
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * Service for interacting with MCP Registry.
 * Fetches server listings and details from a registry via RPC calls to the agent.
 * Implements the MCP Registry API v0.1 specification.
 * 
 * Manages registry access mode fetched on service initialization, or on first use if that fetch fails.
 * If a registry is in "REGISTRY_ONLY" mode, the configured registry URL becomes immutable.
 */
@Service
class McpRegistryService {
    /**
     * Written during construction by initializeAccessMode, or on first use by getRegistryBaseUrl, and
     * read from whichever thread calls the getters, so the reference is volatile for visibility.
     */
    @Volatile
    private var storedRegistryAccessMode: RegistryAccessMode? = null

    companion object {
        private const val API_VERSION = "v0.1"
        private const val LATEST = "latest"

        fun getInstance(): McpRegistryService {
            return ApplicationManager.getApplication().getService(McpRegistryService::class.java)
        }

        /**
         * Extract server name from Server object.
         * Useful for logging and error messages.
         */
        fun getServerName(serverDetail: McpRegistryServerDetail): String {
            return serverDetail.name
        }
    }

    /**
     * enforcedRegistryUrl is the empty string whenever isRegistryOnly is false. In REGISTRY_ONLY
     * mode it holds the trimmed URL without a trailing slash.
     */
    data class RegistryAccessMode(
        val isRegistryOnly: Boolean,
        val enforcedRegistryUrl: String
    )

    init {
        // Initialize registry access mode on service creation
        initializeAccessMode()
    }

    /**
     * Get the registry base URL configured in settings.
     * 
     * If the registry is in "REGISTRY_ONLY" mode, the URL is enforced and user cannot override it.
     * The enforced URL is fetched on service initialization (or on first use if that fails) and stored.
     * 
     * @return Base URL string (trimmed, without /v0.1/servers suffix)
     * @throws RuntimeException if no registry URL is configured and no enforced URL exists
     */
    fun getRegistryBaseUrl(): String {
        val settings = CopilotApplicationSettings.settings()
        
        // trimEnd removes every trailing slash, so "  host/api//  " becomes "host/api". This keeps
        // getRegistryUrl from producing a double slash.
        val userUrl = settings.mcpRegistryUrl.trim().trimEnd('/')
        
        // Use the stored mode; if initialization could not fetch it, fetch it now and store it
        val accessMode = storedRegistryAccessMode
            ?: getRegistryAccessMode().also { storedRegistryAccessMode = it }
        // In REGISTRY_ONLY mode the user's setting is ignored even when it is non-blank.
        return if (accessMode != null && accessMode.isRegistryOnly) {
            // Use enforced URL and ignore user's configured URL
            accessMode.enforcedRegistryUrl
        } else {
            // User-configured mode: must have a URL configured
            if (userUrl.isBlank()) {
                throw RuntimeException(
                    "MCP Registry URL is not configured. " +
                    "Please configure the registry URL in Settings > Tools > GitHub Copilot > MCP to browse and install servers from the registry."
                )
            }
            userUrl
        }
    }

    /**
     * Get the full registry API URL with version path.
     * Constructs: {baseUrl}/v0.1/servers
     * 
     * @return Full registry API URL
     */
    fun getRegistryUrl(): String {
        // Example: base "host/api" gives "host/api/v0.1/servers".
        return "${getRegistryBaseUrl()}/$API_VERSION/servers"
    }

    /**
     * Initialize the registry access mode by fetching it once from RPC.
     * If fetching fails, the mode stays unset and is fetched again on first use.
     */
    private fun initializeAccessMode() {
        // Any exception while resolving the mode leaves the mode unset instead of failing
        // construction.
        val accessMode = try {
            getRegistryAccessMode()
        } catch (e: Exception) {
            // If we can't fetch access mode, leave it unset so it is fetched again later
            null
        }
        storedRegistryAccessMode = accessMode
    }

    /**
     * Get the registry access mode from the RPC allowlist.
     * Fetches the allowlist and checks the registryAccess field.
     * 
     * @return RegistryAccessMode containing access type and enforced registry URL
     */
    private fun getRegistryAccessMode(): RegistryAccessMode {
        return try {
            val allowlist = fetchMcpAllowListFromRegistry()
            if (allowlist.isEmpty()) {
                // Empty allowlist means UNRESTRICTED
                RegistryAccessMode(
                    isRegistryOnly = false,
                    enforcedRegistryUrl = ""
                )
            } else {
                val firstEntry = allowlist.first()
                // Only the first allowlist entry decides the mode, and later entries are ignored.
                // The null check covers a null element in the deserialized list.
                if (firstEntry != null && firstEntry.registryAccess == RegistryAccessType.REGISTRY_ONLY) {
                    // The url field contains the enforced registry URL
                    RegistryAccessMode(
                        isRegistryOnly = true,
                        enforcedRegistryUrl = firstEntry.url.trim().trimEnd('/')
                    )
                } else {
                    RegistryAccessMode(
                        isRegistryOnly = false,
                        enforcedRegistryUrl = ""
                    )
                }
            }
        } catch (e: Exception) {
            // Propagate so an unknown policy is not treated as unrestricted
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
            }
            throw e
        }
    }

    /**
     * Get the cached/stored registry access mode.
     * Returns null if initialization failed or hasn't completed.
     * 
     * @return Stored registry access mode or null
     */
    fun getStoredRegistryAccessMode(): RegistryAccessMode? {
        // This is null when the fetch during initialization failed and no later fetch has
        // succeeded yet.
        return storedRegistryAccessMode
    }

    /**
     * Fetch the MCP registry allowlist via RPC.
     * 
     * @return List of MCP Registry objects from the allowlist
     * @throws InterruptedException if the operation is interrupted
     * @throws ExecutionException if the RPC call fails
     * @throws RuntimeException if the registry allowlist cannot be fetched
     */
    fun fetchMcpAllowListFromRegistry(): List<McpRegistry> {
        // Check if feature flag is enabled
        if (!FeatureFlagManager.isMcpRegistryAllowlistEnabled) {
            // With the flag off the allowlist is empty, which getRegistryAccessMode treats as
            // unrestricted.
            return emptyList()
        }

        val agentService = service<CopilotAgentProcessService>()
        val allowlistCommand = McpRegistryGetAllowListCommand()
        // get() blocks the calling thread until the agent answers. Because init reaches this call
        // when the feature flag is on, creating the service can wait on this RPC.
        val response = agentService.executeCommand(allowlistCommand).get()
            ?: throw RuntimeException("Failed to get MCP registry allowlist from RPC")
        
        return response.mcpRegistries
    }

    /**
     * Fetch MCP servers from the registry with optional filters.
     * Uses RPC to fetch JSON from the agent.
     * 
     * @param limit Maximum number of results per page (optional)
     * @param cursor Pagination cursor from previous metadata (optional)
     * @param search Search servers by name substring (case-insensitive) (optional)
     * @param updatedSince Filter by update time (RFC3339 datetime) (optional)
     * @param version Filter by version ('latest' for latest version, or exact version like '1.2.3') (optional)
     * @return McpRegistryServersResponse containing servers list and optional metadata
     * @throws RuntimeException if failed to get servers list from RPC
     */
    private fun fetchMcpServersFromRegistry(
        limit: Int? = null,
        cursor: String? = null,
        search: String? = null,
        updatedSince: String? = null,
        version: String? = null
    ): McpRegistryServersResponse {
        val registryUrl = getRegistryUrl()
        val agentService = service<CopilotAgentProcessService>()
        // The registry URL is resolved on every call, so a changed setting takes effect on the
        // next fetch unless REGISTRY_ONLY mode is in force.
        val listCommand = McpRegistryListServersCommand(registryUrl, cursor, limit, search, updatedSince, version)
        val response = agentService.executeCommand(listCommand).get()
            ?: throw RuntimeException("Failed to get servers list from RPC")
        
        // A reply with no servers array is taken to mean the URL does not point at a registry,
        // rather than meaning an empty result.
        if (response.servers == null) {
            throw RuntimeException(
                "Invalid response from MCP registry.\nThe registry URL '${getRegistryBaseUrl()}' may be incorrect.\n" +
                "Please verify the URL is pointing to a valid MCP registry base URL like 'https://api.mcp.github.com'.\n" +
                "Click 'Settings' button above to configure MCP Registry Base URL"
            )
        }
        
        return response
    }

    /**
     * Fetch detailed information about a specific MCP server from the registry.
     * Uses RPC to fetch JSON from the agent.
     * 
     * @param serverName Server name
     * @param version Server version
     * @return McpRegistryServerDetail with full server details
     * @throws RuntimeException if failed to get server detail from RPC
     */
    fun fetchServerDetailFromRegistry(serverName: String, version: String): McpRegistryServerDetail {
        val registryUrl = getRegistryUrl()
        
        val agentService = service<CopilotAgentProcessService>()
        val getCommand = McpRegistryGetServerCommand(registryUrl, serverName, version)
        val response = agentService.executeCommand(getCommand).get()
            ?: throw RuntimeException("Failed to get server detail for $serverName from RPC")
        
        return response.server
    }

    /**
     * Search for MCP servers in the registry based on a query string.
     * Uses RPC to fetch JSON from the agent.
     * 
     * @param query Search term (will be matched against server name using substring matching)
     * @param limit Maximum number of results (optional)
     * @param cursor Pagination cursor from previous metadata (optional)
     * @return McpRegistryServersResponse with matching servers
     */
    fun searchMcpServersFromRegistry(query: String, limit: Int? = null, cursor: String? = null): McpRegistryServersResponse {
        // When searching, use /servers endpoint with 'search' query param
        // Use "latest" version when searching
        val search = if (query.isNotBlank()) query else null
        // A blank query becomes null so no search filter is sent. Searches always ask for the
        // latest version only.
        return fetchMcpServersFromRegistry(
            limit = limit,
            cursor = cursor,
            search = search,
            version = LATEST
        )
    }

    /**
     * Get all available installation options for a server.
     * Returns a list containing all remote connections and package installations.
     * 
     * @param detail Server detail containing installation options
     * @return List of InstallationOption objects, remote options first; the first option is the default
     */
    fun getAllInstallationOptions(detail: McpRegistryServerDetail): List<InstallationOption> {
        val options = mutableListOf<InstallationOption>()

        // Add all remote options
        detail.remotes?.forEachIndexed { index, remote ->
            val config = createRemoteServerConfiguration(remote, detail)
            options.add(
                InstallationOption(
                    displayName = "remote: ${remote.url}",
                    description = "Connect to remote server at ${remote.url}",
                    config = config,
                    isDefault = index == 0 && options.isEmpty()
                )
            )
        }

        // Add all package options
        detail.packages?.forEachIndexed { index, pkg ->
            val config = createPackageServerConfiguration(pkg, detail)
            // A package becomes the default only when it is the first package and no remote was
            // added before it, so a non-empty list has exactly one default.
            val shouldBeDefault = index == 0 && options.isEmpty()
            options.add(
                InstallationOption(
                    displayName = "${pkg.registryType}: ${pkg.identifier}",
                    description = "Install ${pkg.identifier} from ${pkg.registryType}",
                    config = config,
                    isDefault = shouldBeDefault
                )
            )
        }

        return options
    }

    /**
     * Check if a server has multiple installation options (remotes or packages).
     * 
     * @param detail Server detail
     * @return true if the server has more than one installation option
     */
    fun hasMultipleInstallationOptions(detail: McpRegistryServerDetail): Boolean {
        val remotesCount = detail.remotes?.size ?: 0
        val packagesCount = detail.packages?.size ?: 0
        // Counts entries directly instead of building configurations, which also avoids the
        // registry URL lookup in addMetadata.
        return (remotesCount + packagesCount) > 1
    }

    /**
     * Create a transformed server configuration JSON that includes x-metadata support.
     * Prioritizes remote connections over package installations.
     * This is a convenience method that returns the default installation option.
     * 
     * @param detail Server detail
     * @return JsonObject with server configuration including x-metadata
     */
    fun createServerConfiguration(detail: McpRegistryServerDetail): JsonObject {
        val allOptions = getAllInstallationOptions(detail)
        // The find already returns the default whenever the list is non-empty. An empty list,
        // meaning no remotes and no packages, ends in the exception below.
        val defaultOption = allOptions.find { it.isDefault } ?: allOptions.firstOrNull()
        
        return defaultOption?.config 
            ?: throw RuntimeException("Cannot create server configuration for '${detail.name}' - no installation options available")
    }

    /**
     * Create server config from a remote connection.
     * Remote servers use HTTP type with direct URL access.
     */
    private fun createRemoteServerConfiguration(remote: McpRegistryRemote, detail: McpRegistryServerDetail): JsonObject {
        val serverConfig = JsonObject()
        
        // Remote servers use HTTP type
        serverConfig.addProperty("type", "http")
        serverConfig.addProperty("url", remote.url)
        
        // Add headers if present
        if (!remote.headers.isNullOrEmpty()) {
            val requestInit = JsonObject()
            val headers = JsonObject()
            remote.headers.forEach { header ->
                headers.addProperty(header.name, header.value ?: "")
            }
            requestInit.add("headers", headers)
            serverConfig.add("requestInit", requestInit)
        }
        
        addMetadata(serverConfig, detail)
        return serverConfig
    }

    /**
     * Create server config from a package installation.
     * Packages use STDIO type and require command execution.
     * 
     * Format: Server runs via stdio with command and args:
     * {
     *   "type": "stdio",
     *   "command": "docker",
     *   "args": ["run", "-i", "--rm", "image:tag"],
     *   "env": {"KEY": "VALUE"},
     *   "x-metadata": {...}
     * }
     */
    private fun createPackageServerConfiguration(pkg: McpRegistryPackage, detail: McpRegistryServerDetail): JsonObject {
        val serverConfig = JsonObject()
        
        // Packages use STDIO type
        serverConfig.addProperty("type", "stdio")
        
        // Build command and args
        val command = pkg.runtimeHint ?: getCommandName(pkg.registryType)
        serverConfig.addProperty("command", command)
        
        // Build args array
        val argsArray = JsonArray()
        
        // First, process runtimeArguments if present
        if (!pkg.runtimeArguments.isNullOrEmpty()) {
            pkg.runtimeArguments.forEach { arg ->
                val values = extractArgumentValues(arg)
                values.forEach { value -> argsArray.add(value) }
            }
        } else {
            // Default args based on registry type
            val defaultArgs = buildDefaultArguments(pkg)
            defaultArgs.forEach { arg -> argsArray.add(arg) }
        }
        
        // Then append packageArguments
        if (!pkg.packageArguments.isNullOrEmpty()) {
            pkg.packageArguments.forEach { arg ->
                val values = extractArgumentValues(arg)
                values.forEach { value -> argsArray.add(value) }
            }
        }
        
        serverConfig.add("args", argsArray)
        
        // Add environment variables if present
        if (!pkg.environmentVariables.isNullOrEmpty()) {
            val env = JsonObject()
            // Null values become empty strings. A repeated variable name keeps only the last
            // value.
            pkg.environmentVariables.forEach { envVar ->
                env.addProperty(envVar.name, envVar.value ?: "")
            }
            serverConfig.add("env", env)
        }
        
        addMetadata(serverConfig, detail)
        return serverConfig
    }

    private fun addMetadata(serverConfig: JsonObject, detail: McpRegistryServerDetail) {
        // Add x-metadata to track registry source
        val metadata = JsonObject()
        val registry = JsonObject()
        val api = JsonObject()
        // Records the registry URL in effect when the configuration is built. This call throws the
        // same RuntimeException as getRegistryBaseUrl when no URL is available.
        api.addProperty("baseUrl", getRegistryBaseUrl())
        api.addProperty("version", API_VERSION)
        registry.add("api", api)
        val mcpServer = JsonObject()
        mcpServer.addProperty("name", detail.name)
        mcpServer.addProperty("version", detail.version)
        registry.add("mcpServer", mcpServer)
        metadata.add("registry", registry)
        serverConfig.add("x-metadata", metadata)
    }

    /**
     * Get the command name based on registry type.
     */
    private fun getCommandName(registryType: String?): String {
        // An unrecognized type is used as the command name itself. A null type yields "unknown".
        return when (registryType) {
            "npm" -> "npx"
            "oci" -> "docker"
            "pypi" -> "uvx"
            "nuget" -> "dnx"
            else -> registryType ?: "unknown"
        }
    }

    private fun buildDefaultArguments(pkg: McpRegistryPackage): List<String> {
        val args = mutableListOf<String>()
        
        when (pkg.registryType) {
            "npm" -> {
                // npx -y {package}@{version}
                args.add("-y")
                val packageWithVersion = if (!pkg.version.isNullOrEmpty()) {
                    "${pkg.identifier}@${pkg.version}"
                } else {
                    pkg.identifier
                }
                args.add(packageWithVersion)
            }
            "oci" -> {
                // docker run -i --rm {image:tag}
                args.add("run")
                args.add("-i")
                args.add("--rm")
                val imageWithTag = if (!pkg.version.isNullOrEmpty()) {
                    "${pkg.identifier}:${pkg.version}"
                } else {
                    pkg.identifier
                }
                args.add(imageWithTag)
            }
            "pypi" -> {
                // uvx {package}=={version}
                val packageWithVersion = if (!pkg.version.isNullOrEmpty()) {
                    "${pkg.identifier}==${pkg.version}"
                } else {
                    pkg.identifier
                }
                args.add(packageWithVersion)
            }
            "nuget" -> {
                // dnx {package}@{version} --yes [-- packageArguments]
                val packageWithVersion = if (!pkg.version.isNullOrEmpty()) {
                    "${pkg.identifier}@${pkg.version}"
                } else {
                    pkg.identifier
                }
                args.add(packageWithVersion)
                args.add("--yes")
                // Add -- before packageArguments if they exist
                if (!pkg.packageArguments.isNullOrEmpty()) {
                    args.add("--")
                }
            }
            else -> {
                // Unknown registry type, try identifier only
                val packageWithVersion = if (!pkg.version.isNullOrEmpty()) {
                    "${pkg.identifier}@${pkg.version}"
                } else {
                    pkg.identifier
                }
                args.add(packageWithVersion)
            }
        }
        
        return args
    }

    /**
     * Extract argument values from an McpRegistryArgument object.
     * 
     * Rules:
     * - If type === "positional": add value or valueHint
     * - If type === "named": add name first, then add value (separate args) or add just name
     */
    private fun extractArgumentValues(argument: McpRegistryArgument): List<String> {
        return when (argument.type) {
            "positional" -> {
                // Positional argument: add value or valueHint
                listOfNotNull(argument.value ?: argument.valueHint)
            }
            "named" -> {
                // Named argument: add name first, then value if present
                val result = mutableListOf<String>()
                // A named argument without a name is dropped even when it has a value. Otherwise
                // name and value become separate args, e.g. name "--port" with value "8080" gives
                // ["--port", "8080"].
                if (argument.name != null) {
                    result.add(argument.name)
                    if (argument.value != null) {
                        result.add(argument.value)
                    }
                }
                result
            }
            else -> {
                // Unknown argument type, ignore
                emptyList()
            }
        }
    }
}
