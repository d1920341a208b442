/*
 * Sends exception reports either to a running agent process or, as a serialized payload, to the
 * panic endpoint from a pooled thread. reportException uses the agent only when it is supported,
 * its service already exists and the process is running; otherwise it posts on the Standard
 * channel. reportExceptionSecure never uses the agent: it posts on the Restricted channel and adds
 * attachment contents and NODE_OPTIONS to the properties. If the agent command fails, that failure
 * is posted to the endpoint in place of the original exception.
 */
package com.github.cyvotia.telemetry;

import com.github.cyvotia.lang.agent.CopilotAgent;
import com.github.cyvotia.lang.agent.CopilotAgentProcessService;
import com.github.cyvotia.lang.agent.commands.AgentErrorDetail;
import com.github.cyvotia.lang.agent.commands.TelemetryExceptionCommand;
import com.github.cyvotia.util.AnonymizeUtils;
import com.github.cyvotia.util.Maps;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.util.ExceptionUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GitHubPanicErrorReportService implements ErrorReportService {

    @Override
    public void reportException(@NotNull Throwable original, @NotNull Map<String, String> properties,
            int attachmentCount) {
        if (isAgentAvailable()) {
            reportWithAgent(original, properties);
        } else {
            reportToPanicEndpoint(TelemetryChannel.Standard, original, properties);
        }
    }

    @Override
    public void reportExceptionSecure(@NotNull Throwable original, @NotNull Map<String, String> properties,
            @NotNull List<Attachment> attachments) {
        // The caller's properties are combined with the attachment-derived entries through
        // Maps.merge before serialization.
        reportToPanicEndpoint(TelemetryChannel.Restricted, original, Maps.merge(properties, createSecureProperties(attachments)));
    }

    /**
     * reportToPanicEndpoint sends through this.post, so a subclass that overrides this method
     * receives every payload produced on the endpoint path.
     */
    protected void post(@NotNull String payload) {
        GitHubPanicEndpoint.post(payload);
    }

    //
    // private methods
    //

    private void reportToPanicEndpoint(@NotNull TelemetryChannel channel, @NotNull Throwable original, @NotNull Map<String, String> properties) {
        // Serialization and posting happen off the calling thread, so callers return at once; the
        // returned Future is ignored, so failures inside the task never reach the caller.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            String payload = GitHubPanicEndpoint.createSerializedExceptionPayload(channel, original, properties);
            this.post(payload);
        });
    }

    private void reportWithAgent(@NotNull Throwable original, @NotNull Map<String, String> properties) {
        String stacktrace = ExceptionUtil.getThrowableText(original);
        // Redaction runs on the full stack text before line endings are normalized, so the agent
        // receives redacted text with "\n" separators only.
        stacktrace = AnonymizeUtils.redactPii(stacktrace);
        stacktrace = stacktrace.replaceAll("\r\n", "\n"); // normalize Windows line endings
        AgentErrorDetail[] errorDetails = AgentErrorDetail.from(original);

        // The properties are redacted too, and the redacted map, not the caller's map, goes into
        // the agent command.
        Map<String, String> redactedProperties = AnonymizeUtils.redactPii(properties);
        TelemetryExceptionCommand command = new TelemetryExceptionCommand(stacktrace, redactedProperties, errorDetails);

        CopilotAgentProcessService.getInstance()
                .executeCommand(command)
                .onError(throwable -> {
                    // The command's own failure is reported with an empty property map, and the
                    // original exception is dropped on this path.
                    reportToPanicEndpoint(TelemetryChannel.Standard, throwable, Collections.emptyMap());
                });
    }

    private static boolean isAgentAvailable() {
        if (!CopilotAgent.isAgentSupported()) {
            return false;
        }

        // getServiceIfCreated keeps the check from instantiating the agent service, so getInstance
        // below runs only once the service already exists.
        if (ApplicationManager.getApplication().getServiceIfCreated(CopilotAgentProcessService.class) == null) {
            return false;
        }

        if (!CopilotAgentProcessService.getInstance().isRunning()) {
            return false;
        }

        return true;
    }

    @NotNull
    private static Map<String, String> createSecureProperties(@NotNull List<Attachment> attachments) {
        HashMap<String, String> properties = new HashMap<>();

        // The index keeps keys distinct when two attachments share a path; e.g. index 0 with path
        // "logs\idea log.txt" yields the key "attachment_0_logs\idea_log.txt".
        for (int i = 0; i < attachments.size(); i++) {
            var attachment = attachments.get(i);
            // e.g. "attachment_0_logs\idea.log.txt"
            var name = String.format("attachment_%d_%s", i, attachment.getPath().replace(' ', '_'));
            // The raw bytes are decoded as UTF-8, and any invalid byte sequences become
            // replacement characters.
            properties.put(name, new String(attachment.getBytes(), StandardCharsets.UTF_8));
        }
        {
            // The key is added only when the NODE_OPTIONS environment variable is set.
            var nodeOptions = System.getenv("NODE_OPTIONS");
            if (nodeOptions != null) {
                properties.put("nodeOptions", nodeOptions);
            }
        }

        return properties;
    }

}
