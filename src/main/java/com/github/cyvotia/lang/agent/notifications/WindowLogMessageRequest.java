package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.Nullable;

/**
 * Params of window/showMessageRequest: a log message (type, message, modal) plus the buttons to
 * offer.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WindowLogMessageRequest extends LspLogMessage {
    @SerializedName("actions")
    @Nullable
    List<MessageActionItem> actions;
}
