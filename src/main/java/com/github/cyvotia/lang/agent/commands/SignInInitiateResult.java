package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.Nullable;

/**
 * Answer to signInInitiate: either the device-flow code to show to the user, or AlreadySignedIn.
 */
@Data
public class SignInInitiateResult {
    public static final String PROMPT_USER_DEVICE_FLOW = "PromptUserDeviceFlow";
    public static final String ALREADY_SIGNED_IN = "AlreadySignedIn";

    @SerializedName("status")
    @Nullable
    String status;

    @SerializedName("userCode")
    @Nullable
    String userCode;

    @SerializedName("verificationUri")
    @Nullable
    String verificationUri;

    /**
     * Seconds until the code expires.
     */
    @SerializedName("expiresIn")
    long expiresIn;

    /**
     * Seconds between the server's polls.
     */
    @SerializedName("interval")
    long interval;

    /**
     * Set when already signed in.
     */
    @SerializedName("user")
    @Nullable
    String user;

    public boolean isAlreadySignedIn() {
        return ALREADY_SIGNED_IN.equals(status);
    }
}
