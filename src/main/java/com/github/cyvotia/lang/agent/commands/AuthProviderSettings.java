package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.settings.CopilotApplicationState;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "github-enterprise" settings section: the URL of a GitHub Enterprise server to sign in to.
 */
@Value
public class AuthProviderSettings {
    @SerializedName("uri")
    @NotNull
    String uri;

    /**
     * Null when no authentication provider is configured, so the section is left out.
     */
    @Nullable
    public static AuthProviderSettings basedOn(@NotNull CopilotApplicationState settings) {
        String provider = settings.authenticationProvider;
        if (provider == null || provider.isBlank()) {
            return null;
        }
        return new AuthProviderSettings(provider.trim());
    }
}
