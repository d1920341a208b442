package com.github.cyvotia.telemetry;

import com.intellij.openapi.application.ApplicationManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface TelemetryService {

    @NotNull
    static TelemetryService getInstance() {
        // Returns whichever implementation is registered as the application-level service for this
        // interface.
        return ApplicationManager.getApplication().getService(TelemetryService.class);
    }

    /**
     * Tracks a telemetry event.
     *
     * @param name the name of the event
     * @param properties the properties of the event
     */
    default void track(@NotNull String name, @NotNull Map<String, String> properties) {
        track(name, properties);
    }

}
