/*
 * A single edit auto-approve rule made of a pattern, whether matching edits are auto-approved, and
 * an optional description. EditorSettings builds these from the stored edit rules, and the
 * no-argument constructor lets Gson create them too.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Data
@NoArgsConstructor
public class FileSafetyRule {
    @SerializedName("pattern")
    private String pattern;

    @SerializedName("autoApprove")
    private boolean autoApprove;

    @SerializedName("description")
    @Nullable
    private String description;

    /**
     * Leaves description null, and Gson then has no description value to write.
     */
    public FileSafetyRule(String pattern, boolean autoApprove) {
        this.pattern = pattern;
        this.autoApprove = autoApprove;
    }

    public FileSafetyRule(String pattern, boolean autoApprove, @Nullable String description) {
        this.pattern = pattern;
        this.autoApprove = autoApprove;
        this.description = description;
    }
}
