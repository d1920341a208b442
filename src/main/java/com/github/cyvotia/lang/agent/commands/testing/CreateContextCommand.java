/*
 * Describes the parameterless testing/createContext request, whose reply is parsed as an Integer.
 * Because there are no fields, all instances compare equal and share one hash code.
 */
package com.github.cyvotia.lang.agent.commands.testing;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode
public final class CreateContextCommand implements JsonRpcCommand<Integer> {
    @Override
    public @NotNull String getCommandName() {
        return "testing/createContext";
    }

    @Override
    public @NotNull Class<Integer> getResponseType() {
        return Integer.class;
    }
}
