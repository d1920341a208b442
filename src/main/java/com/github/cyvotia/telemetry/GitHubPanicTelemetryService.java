/*
 * Posts each tracked event straight to the panic endpoint on the Standard channel, on the caller's
 * thread, with an empty second map.
 */
package com.github.cyvotia.telemetry;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class GitHubPanicTelemetryService implements TelemetryService {

    @Override
    public void track(@NotNull String name, @NotNull Map<String, String> properties) {
        // Ensures the prefix appears exactly once; e.g. "completion" becomes "copilot/completion",
        // while "copilot/x" stays unchanged.
        name = name.startsWith("copilot/") ? name : "copilot/" + name;
        String payload = GitHubPanicEndpoint.createSerializedEventPayload(TelemetryChannel.Standard, name, properties, Collections.emptyMap());
        GitHubPanicEndpoint.post(payload);
    }

}
