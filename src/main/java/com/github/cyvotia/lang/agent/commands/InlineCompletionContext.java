/*
 * Holds the trigger kind sent with an inline completion request, derived from a single cycling
 * flag.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class InlineCompletionContext {
    @SerializedName("triggerKind")
    int triggerKind;

    /**
     * For example, new InlineCompletionContext(true) stores 1, and new
     * InlineCompletionContext(false) stores 2.
     */
    public InlineCompletionContext(boolean cycling) {
        // 1 = Invoked, 2 = Automatic
        this.triggerKind = cycling ? 1 : 2;
    }

    enum TriggerKind {
        @SerializedName("1")
        Invoked,
        @SerializedName("2")
        Automatic,
    }
}
