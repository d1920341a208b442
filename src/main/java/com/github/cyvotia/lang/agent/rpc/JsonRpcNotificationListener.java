package com.github.cyvotia.lang.agent.rpc;

import com.google.gson.JsonElement;

import org.jetbrains.annotations.NotNull;

/**
 * A false return means this listener did not consume the notification.
 */
public interface JsonRpcNotificationListener {
    /**
     * handle notification message
     *
     * @param method    notification method
     * @param params    notification params
     * @return <code>true</code> when handler consume the message
     */
    boolean handleMessage(@NotNull String method, @NotNull JsonElement params);
}
