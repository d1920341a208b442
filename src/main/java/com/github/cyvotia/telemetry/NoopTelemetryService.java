/*
 * Accepts every tracked event and discards it, sending nothing anywhere.
 */
package com.github.cyvotia.telemetry;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class NoopTelemetryService implements TelemetryService {

    @Override
    public void track(@NotNull String name, @NotNull Map<String, String> properties) {
        // no-op
    }

}
