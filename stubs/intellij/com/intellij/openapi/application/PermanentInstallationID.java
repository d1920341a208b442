// Stand-in for the IntelliJ Platform: PermanentInstallationID (a UUID kept in the config folder), written from the plug-in's call sites.
package com.intellij.openapi.application;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public final class PermanentInstallationID {
    private static volatile String id;

    private PermanentInstallationID() {
    }

    public static String get() {
        String value = id;
        if (value != null) return value;
        synchronized (PermanentInstallationID.class) {
            if (id != null) return id;
            Path file = Path.of(PathManager.getConfigPath(), "permanent-installation-id");
            try {
                if (Files.isRegularFile(file)) {
                    String stored = Files.readString(file, StandardCharsets.UTF_8).trim();
                    UUID.fromString(stored);
                    id = stored;
                    return id;
                }
            } catch (Exception ignored) {
            }
            id = UUID.randomUUID().toString();
            try {
                Files.writeString(file, id, StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
            return id;
        }
    }
}
