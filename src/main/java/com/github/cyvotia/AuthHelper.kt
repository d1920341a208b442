package com.github.cyvotia

import com.intellij.openapi.application.ApplicationManager
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager

/**
 * Reads the GitHub accounts the IDE's GitHub plugin knows, with their tokens. Without the GitHub
 * plugin the class lookup fails; callers treat that as "no accounts".
 */
object AuthHelper {

    /**
     * Accounts that have a stored token; accounts whose token cannot be read are left out.
     */
    suspend fun getAccounts(): Set<GitHubAccountCredentials> {
        val manager = ApplicationManager.getApplication().getService(GHAccountManager::class.java)
            ?: return emptySet()
        return manager.accountsState.value.mapNotNull { account ->
            val token = manager.findCredentials(account) ?: return@mapNotNull null
            GitHubAccountCredentials(account.id, account.name, token, account.server)
        }.toSet()
    }
}
