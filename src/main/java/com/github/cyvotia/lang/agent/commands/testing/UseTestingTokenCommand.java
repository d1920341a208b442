/*
 * Describes the parameterless testing/useTestingToken request, whose reply is read as a String.
 * Because there are no fields, Lombok's equals treats any two instances as equal.
 */
package com.github.cyvotia.lang.agent.commands.testing;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode
public final class UseTestingTokenCommand implements JsonRpcCommand<String> {
    @Override
    public @NotNull String getCommandName() {
        return "testing/useTestingToken";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
