/*
 * Describes the parameterless testing/alwaysAuth request, whose reply is read as a String. Because
 * there are no fields, Lombok's equals treats any two instances as equal.
 */
package com.github.cyvotia.lang.agent.commands.testing;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode
public final class AlwaysAuthCommand implements JsonRpcCommand<String> {
    @Override
    public @NotNull String getCommandName() {
        return "testing/alwaysAuth";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
