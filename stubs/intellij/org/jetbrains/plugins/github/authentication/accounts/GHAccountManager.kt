// Stand-in for the IntelliJ Platform's GitHub plug-in: the accounts signed in through the IDE's GitHub plug-in, written from the plug-in's call sites.
// The stand-in host has no GitHub plug-in sign-in, so it knows no accounts.
package org.jetbrains.plugins.github.authentication.accounts

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class GHAccountManager {
    private val tokens = ConcurrentHashMap<GithubAccount, String>()

    val accountsState: StateFlow<Set<GithubAccount>> = MutableStateFlow(emptySet())

    suspend fun findCredentials(account: GithubAccount): String? = tokens[account]
}
