/*
 * Mutable reply that carries the list of default file safety rules under the JSON key
 * "defaultRules", with accessors generated by Lombok's @Data.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class GetDefaultFileSafetyRulesResult {

    @SerializedName("defaultRules")
    private List<FileSafetyRule> defaultRules;

    /**
     * Needed because declaring the list constructor removes Java's implicit no-argument
     * constructor.
     */
    public GetDefaultFileSafetyRulesResult() {}

    public GetDefaultFileSafetyRulesResult(List<FileSafetyRule> defaultRules) {
        this.defaultRules = defaultRules;
    }
}
