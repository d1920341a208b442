package com.github.cyvotia.github;

import com.github.cyvotia.lang.agent.CopilotAgentProcessService;
import com.github.cyvotia.lang.agent.commands.AuthStatusResult;
import com.github.cyvotia.lang.agent.commands.SignInWithGitHubTokenCommand;
import com.github.cyvotia.util.Experiments;
import com.github.cyvotia.util.LoggerUtil;
import com.intellij.openapi.diagnostic.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Handles authentication with GitHub using the host ide's github identity.
 *
 */
public class IdeaGitHubAuthentication {
    /**
     * 10 seconds, which is 10000 ms, the longest wait for the sign-in result.
     */
    private static final int SIGN_IN_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);
    
    private static final Logger LOG = Logger.getInstance(IdeaGitHubAuthentication.class);
    
    /**
     * Read once when the class loads; only the exact value "true" enables it.
     */
    private static boolean isNewAuthFlowEnabled = "true".equals(System.getenv("COPILOT_NEW_AUTH_FLOW"));
    
    public static boolean isEnabled() {
        // Without the override, this falls back to the experiment check.
        return isNewAuthFlowEnabled || Experiments.chooseUser("new auth flow", 0);
    }
    
    /**
     * Force enable or disable new auth flow
     *
     * @param state true to enable, false to disable
     */
    public static void enableNewAuthFlowEnabled(boolean state) {
        // Replaces the environment value for the rest of the process; nothing is stored.
        isNewAuthFlowEnabled = state;
    }
    
    /**
     * Handles the entire login flow.
     *
     * @return the result of login flow.
     */
    public static AuthStatusResult loginWithIDEToken() {
        return loginWithIDEToken(new IdeaGitHubAccounts());
    }
    
    public static AuthStatusResult loginWithIDEToken(final IdeaGitHubAccounts ideGhAccounts) {
        // Request authentication
        final var username = ideGhAccounts.getUsername();
        final var token = ideGhAccounts.getToken();
        
        try {
            // Any exception thrown while sending the command or waiting for it is logged and
            // returned as a failed-token result.
            return CopilotAgentProcessService.getInstance().executeCommand(
                    new SignInWithGitHubTokenCommand(username, token)).onError(LoggerUtil.LogAsDebug)
                    .blockingGet(SIGN_IN_TIMEOUT_MILLIS);
        } catch (Exception e) {
            LOG.warn("Failed to initiate sign in", e);
            return AuthStatusResult.forFailedToGetToken();
        }
    }
    
}
