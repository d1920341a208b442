// Stand-in for the IntelliJ Platform's GitHub plug-in: the accounts signed in through the IDE's GitHub plug-in, written from the plug-in's call sites.
// The user adds them on the GitHub settings page (GHAccountsConfigurable); they are kept as a persistent state, their tokens in the password safe.
package org.jetbrains.plugins.github.authentication.accounts

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@State(name = "GithubAccounts", storages = [Storage("github.xml")])
@Service(Service.Level.APP)
class GHAccountManager : PersistentStateComponent<GHAccountManager.AccountsState> {
    class AccountsState {
        var accounts: List<GithubAccount> = emptyList()
    }

    private val accounts = MutableStateFlow(emptySet<GithubAccount>())

    val accountsState: StateFlow<Set<GithubAccount>> = accounts

    override fun getState() = AccountsState().also { it.accounts = accounts.value.toList() }

    override fun loadState(state: AccountsState) {
        accounts.value = state.accounts.toSet()
    }

    suspend fun findCredentials(account: GithubAccount): String? = PasswordSafe.instance.getPassword(credentials(account))

    /** Adds the account, or gives it a new token. */
    fun updateAccount(account: GithubAccount, token: String) {
        PasswordSafe.instance.setPassword(credentials(account), token)
        accounts.value = accounts.value + account
    }

    private fun credentials(account: GithubAccount) = CredentialAttributes(generateServiceName("GitHub", account.id))
}
