package com.github.cyvotia.mcp.service

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

/**
 * Service for managing sensitive credentials for MCP servers using IntelliJ's password safe.
 */
@Service
class McpCredentialService {
    private val log: Logger = Logger.getInstance(McpCredentialService::class.java)
    private val passwordSafe by lazy { PasswordSafe.instance }

    companion object {
        private const val SERVICE_NAME = "GitHubCopilotMCP"
        
        fun getInstance(): McpCredentialService {
            return ApplicationManager.getApplication().getService(McpCredentialService::class.java)
        }
    }

    /**
     * Store a credential securely in the IntelliJ password safe.
     */
    fun storeCredential(tokenKey: String, value: String) {
        try {
            val attributes = createCredentialAttributes(tokenKey)
            // The user name is left empty; only the password part is read back by getCredential.
            val credentials = Credentials("", value)
            passwordSafe.set(attributes, credentials)
            log.info("Stored credential for MCP token: $tokenKey")
        } catch (e: Exception) {
            // Failures are logged, not rethrown, so callers get no signal that nothing was stored.
            log.error("Failed to store credential for MCP token: $tokenKey", e)
        }
    }

    /**
     * Retrieve a credential from the IntelliJ password safe.
     */
    fun getCredential(tokenKey: String): String? {
        return try {
            val attributes = createCredentialAttributes(tokenKey)
            // Yields null both when no entry exists and, through the catch, when the read fails.
            passwordSafe.getPassword(attributes)
        } catch (e: Exception) {
            log.error("Failed to retrieve credential for MCP token: $tokenKey", e)
            null
        }
    }

    /**
     * Remove a credential from the IntelliJ password safe.
     */
    fun removeCredential(tokenKey: String) {
        try {
            val attributes = createCredentialAttributes(tokenKey)
            // Setting null credentials deletes the entry rather than storing an empty one.
            passwordSafe.set(attributes, null)
            log.info("Removed credential for MCP token: $tokenKey")
        } catch (e: Exception) {
            log.error("Failed to remove credential for MCP token: $tokenKey", e)
        }
    }

    /**
     * Store multiple credentials at once.
     */
    fun storeCredentials(tokenValues: Map<String, String>) {
        // A failing key does not stop the rest, because storeCredential catches its own errors.
        tokenValues.forEach { (tokenKey, value) ->
            storeCredential(tokenKey, value)
        }
    }

    /**
     * Retrieve multiple credentials at once.
     */
    fun getCredentials(tokenKeys: List<String>): Map<String, String?> {
        return tokenKeys.associateWith { getCredential(it) }
    }

    /**
     * Remove multiple credentials at once.
     */
    fun removeCredentials(tokenKeys: List<String>) {
        tokenKeys.forEach { removeCredential(it) }
    }

    /**
     * Check if a credential exists for the given token key.
     */
    fun hasCredential(tokenKey: String): Boolean {
        // False covers both a missing entry and a failed read, so this cannot tell them apart.
        return getCredential(tokenKey) != null
    }

    /**
     * Update credentials for a set of tokens, removing outdated ones and reporting new ones.
     */
    fun updateCredentials(
        currentTokenKeys: List<String>,
        existingTokenKeys: List<String>
    ) {
        // Remove credentials for tokens that are no longer needed
        val tokensToRemove = existingTokenKeys - currentTokenKeys.toSet()
        if (tokensToRemove.isNotEmpty()) {
            log.info("Removing outdated MCP credentials: $tokensToRemove")
            removeCredentials(tokensToRemove)
        }

        // Report new tokens that still need credentials
        val newTokens = currentTokenKeys - existingTokenKeys.toSet()
        // New keys are only logged here; their values must be supplied through storeCredential.
        if (newTokens.isNotEmpty()) {
            log.info("New MCP tokens detected that need credentials: $newTokens")
        }
    }

    /**
     * Create credential attributes for the given token key.
     */
    private fun createCredentialAttributes(key: String): CredentialAttributes {
        // The entry name combines SERVICE_NAME with the key, so renaming SERVICE_NAME leaves every
        // stored credential unreachable.
        return CredentialAttributes(generateServiceName(SERVICE_NAME, key))
    }
}
