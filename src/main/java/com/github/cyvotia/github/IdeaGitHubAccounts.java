/*
 * Chooses a GitHub account for sign-in from those the host IDE knows. getAllAccounts fetches them,
 * getPossibleAccounts orders and filters them, and getSupportedAccount takes the first one, which
 * getUsername and getToken read. Callers must check hasNecessaryAccountSetup first, because those
 * two getters throw when no account qualifies. The injected state supplies the preferred account
 * id.
 */
package com.github.cyvotia.github;

import com.github.cyvotia.AuthHelper;
import com.github.cyvotia.GitHubAccountCredentials;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.settings.CopilotApplicationState;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Looks up github identity from the host IDE.
 *
 */
public class IdeaGitHubAccounts {
    private final CopilotApplicationState state;
    
    public IdeaGitHubAccounts() {
        this(CopilotApplicationSettings.settings());
    }
    
    public IdeaGitHubAccounts(CopilotApplicationState state) {
        this.state = state;
    }
    
    public boolean hasNecessaryAccountSetup() {
        return !getPossibleAccounts().isEmpty();
    }
    
    public String getUsername() {
        return getSupportedAccount().getUsername();
    }
    
    public String getToken() {
        return getSupportedAccount().getToken();
    }
    
    public List<? extends GitHubAccountCredentials> getPossibleAccounts() {
        // Example: with accounts "bob" (preferred) and "alice", bob sorts first despite name
        // order, and non-preferred accounts are ordered by username. Accounts with an empty
        // username, a server other than github.com, or a token starting with "ghp_" are then
        // dropped.
        return getAllAccounts()
                // preferred account first
                .stream().sorted(
                        Comparator.<GitHubAccountCredentials>comparingInt(acc -> acc.getId().equals(state.preferredAccount) ? 0 : 1)
                                .thenComparing(GitHubAccountCredentials::getUsername))
                // and then only the ones we support
                .filter(a -> !a.getUsername().isEmpty()).filter(a -> a.getServer().isGithubDotCom())
                .filter(a -> !a.getToken().startsWith("ghp_")).toList();
    }
    
    private GitHubAccountCredentials getSupportedAccount() {
        return getPossibleAccounts()
                .stream()
                .findFirst()
                .orElseThrow(() -> new UnsupportedOperationException(
                        "Should not access credentials without checking for account setup"));
    }
    
    
    protected Set<GitHubAccountCredentials> getAllAccounts() {
        try {
            // runBlocking blocks the calling thread until the coroutine returns, and copying into
            // a HashSet drops entries that are equal.
            return new HashSet<>((Collection<GitHubAccountCredentials>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
                        return AuthHelper.INSTANCE.getAccounts(continuation);
                        
                    }));
        } catch (NoClassDefFoundError e) {
            // Any failure, including the class being absent at runtime, yields an empty set, so
            // hasNecessaryAccountSetup reports false.
            return Set.of();
        } catch (Exception e) {
            return Set.of();
        }
        
    }
}
