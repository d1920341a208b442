// Stand-in for the IntelliJ Platform's GitHub plug-in: the accounts signed in through the IDE's GitHub plug-in, written from the plug-in's call sites.
// The user adds them on the GitHub settings page (GHAccountsConfigurable); they are kept in memory.
package org.jetbrains.plugins.github.authentication.accounts

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class GHAccountManager {
    private val tokens = ConcurrentHashMap<GithubAccount, String>()
    private val accounts = MutableStateFlow(emptySet<GithubAccount>())

    val accountsState: StateFlow<Set<GithubAccount>> = accounts

    suspend fun findCredentials(account: GithubAccount): String? = tokens[account]

    /** Adds the account, or gives it a new token. */
    fun updateAccount(account: GithubAccount, token: String) {
        tokens[account] = token
        accounts.value = accounts.value + account
    }
}
