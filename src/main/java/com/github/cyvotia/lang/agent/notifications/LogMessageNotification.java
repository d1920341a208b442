/*
 * Gson-filled params of the agent's LogMessage notification, adapted to the LogMessage interface:
 * the numeric level maps onto four predicates, and getMessage joins metadata, message and extra
 * into one line. A level outside 0 to 3 makes every predicate false.
 */
package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.Nullable;

/**
 * Params of the agent's own "LogMessage" notification. Levels: 0 debug, 1 info, 2 warn, 3 error.
 */
@Data
public class LogMessageNotification implements LogMessage {
    @SerializedName("level")
    int level;

    @SerializedName("message")
    @Nullable
    String message;

    /**
     * The logging context, e.g. the agent component that wrote the message.
     */
    @SerializedName("metadataStr")
    @Nullable
    String metadataStr;

    @SerializedName("extra")
    @Nullable
    JsonElement extra;

    @Override
    public String getMessage() {
        // A null message becomes empty so the prefix and suffix still render.
        String text = message == null ? "" : message;
        if (metadataStr != null && !metadataStr.isEmpty()) {
            // Example: message "ready" with metadataStr "agent" gives "[agent] ready".
            text = "[" + metadataStr + "] " + text;
        }
        // extra is appended as compact JSON text; a JSON null is skipped so the word null is not
        // added.
        if (extra != null && !extra.isJsonNull()) {
            text = text + " " + extra;
        }
        return text;
    }

    @Override
    public boolean isDebug() {
        return level == 0;
    }

    @Override
    public boolean isInfo() {
        return level == 1;
    }

    @Override
    public boolean isWarn() {
        return level == 2;
    }

    @Override
    public boolean isError() {
        return level == 3;
    }
}
