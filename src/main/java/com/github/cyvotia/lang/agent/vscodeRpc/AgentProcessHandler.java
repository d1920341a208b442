/*
 * Starts the agent as a killable child process and feeds its raw output into a JSON-RPC parser
 * that passes messages on to the given handler. A listener registered in the constructor logs each
 * output chunk, forwards only stdout chunks to the parser, and appends every chunk from any stream
 * to a size-limited buffer read back by getRecentOutput. Custom reader options make the output
 * reader block and deliver chunks without splitting them into lines, so message bytes reach the
 * parser as they arrive.
 */
package com.github.cyvotia.lang.agent.vscodeRpc;

import com.github.cyvotia.lang.agent.rpc.JsonRpcMessageHandler;
import com.github.cyvotia.util.LoggerUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.util.io.BaseDataReader;
import com.intellij.util.io.BaseOutputReader;

import org.jetbrains.annotations.NotNull;

public class AgentProcessHandler extends KillableProcessHandler {
    private static final Logger LOG = Logger.getInstance(AgentProcessHandler.class);
    /**
     * Collects recent output from all streams, capped at the size given here, for getRecentOutput.
     */
    private final LimitedStringBuilder recentOutput = new LimitedStringBuilder(2048);

    public AgentProcessHandler(@NotNull final GeneralCommandLine cmdline,
                               @NotNull JsonRpcMessageHandler messageHandler) throws ExecutionException {
        super(cmdline);
        VSCodeJsonRpcParser messageParser = new VSCodeJsonRpcParser(messageHandler);

        addProcessListener(new ProcessAdapter() {
            @Override
            public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
                String output = event.getText();
                // Chunks containing --stdio are logged at info level, others only when trace
                // logging is on, both with authorization headers redacted.
                if (output.contains("--stdio")) {
                    LOG.info(String.format("[%s] %s", outputType, LoggerUtil.redactAuthorizationHeader(output)));
                } else {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format("[%s] %s", outputType, LoggerUtil.redactAuthorizationHeader(output)));
                    }
                }

                // Only stdout goes to the parser, so stderr and system text never enter the
                // JSON-RPC stream.
                if (outputType.equals(ProcessOutputTypes.STDOUT)) {
                    messageParser.append(output);
                }
                recentOutput.append(output);
            }
        });
    }

    @Override
    protected BaseOutputReader.@NotNull Options readerOptions() {
        return new AgentOutputReaderOptions();
    }

    @NotNull
    public String getRecentOutput() {
        return recentOutput.toString();
    }

    private static class AgentOutputReaderOptions extends BaseOutputReader.Options {
        @Override
        public BaseDataReader.SleepingPolicy policy() {
            return BaseDataReader.SleepingPolicy.BLOCKING;
        }

        @Override
        public boolean splitToLines() {
            return false; // together with BLOCKING directly push stdout stream to our parser, with full blocking support.
        }
    }
}
