package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A button of a window/showMessageRequest; the chosen one is sent back as the response.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageActionItem {
    @SerializedName("title")
    String title;
}
