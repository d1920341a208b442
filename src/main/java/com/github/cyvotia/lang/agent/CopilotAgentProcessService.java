/*
 * Declares an application-wide service for JSON-RPC traffic with an agent process: commands return
 * cancellable promises, while responses and notifications are sent without waiting for a reply.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.CancellablePromise;

public interface CopilotAgentProcessService {
    @NotNull
    static CopilotAgentProcessService getInstance() {
        // Resolves the implementation registered with the IntelliJ application, so every caller
        // shares one instance.
        return ApplicationManager.getApplication().getService(CopilotAgentProcessService.class);
    }

    boolean isRunning();

    /**
     * The promise's result type T is fixed by the command object passed in.
     */
    @NotNull
    <T> CancellablePromise<T> executeCommand(@NotNull JsonRpcCommand<T> command);

    void executeResponse(@NotNull JsonRpcClientResponse response);

    void executeNotification(@NotNull JsonRpcNotification notification);

    /**
     * The parent Disposable follows IntelliJ's convention for scoping a registration to another
     * object's lifetime.
     */
    void addNotificationListener(@NotNull Disposable parentDisposable, @NotNull JsonRpcNotificationListener listener);

    <I, O> void addRequestListener(@NotNull String method, @NotNull JsonRpcRequestListener<I, O> listener);
}
