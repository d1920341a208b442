package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;

/**
 * Marker for the requests that produce inline completions (getCompletions, getCompletionsCycling,
 * getPanelCompletions, textDocument/inlineCompletion).
 */
public interface CompletionsCommand<T> extends JsonRpcCommand<T> {
}
