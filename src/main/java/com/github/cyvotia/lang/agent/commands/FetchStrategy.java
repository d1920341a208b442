/*
 * Lists the fetch strategies sent to the agent. Gson serializes them as auto, client and native,
 * and the IDE shows them through getPresentableText with capitalized labels.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.ui.PresentableEnum;

public enum FetchStrategy implements PresentableEnum {

    @SerializedName("auto")
    Auto,
    @SerializedName("client")
    Client,
    @SerializedName("native")
    Native;

    @Override
    @NlsContexts.Label
    public String getPresentableText() {
        return switch (this) {
            case Auto -> "Auto";
            case Client -> "Client";
            case Native -> "Native";
            // The three constants are all handled above; this branch throws only if a constant is
            // added without a label.
            default ->
                    throw new IllegalStateException("Unexpected fetchStrategy: " + this);
        };
    }

}
