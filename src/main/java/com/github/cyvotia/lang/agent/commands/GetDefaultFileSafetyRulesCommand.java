/*
 * Request for the "getDefaultFileSafetyRules" command with no parameters; because @Value has no
 * fields to compare, all instances are equal, and the reply is typed as
 * GetDefaultFileSafetyRulesResult.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class GetDefaultFileSafetyRulesCommand implements JsonRpcCommand<GetDefaultFileSafetyRulesResult> {

    @Override
    public @NotNull String getCommandName() {
        return "getDefaultFileSafetyRules";
    }

    @Override
    public @NotNull Class<GetDefaultFileSafetyRulesResult> getResponseType() {
        return GetDefaultFileSafetyRulesResult.class;
    }
}
