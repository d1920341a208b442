package com.github.cyvotia;

import java.util.UUID;

/**
 * util for obtaining session id
 */
public final class CopilotSessionId {

    /**
     * Not instantiable; only the static id is exposed.
     */
    private CopilotSessionId() {
    }

    /**
     * Random id generated once per application run, shared by all projects.
     */
    public static final String SESSION_ID = UUID.randomUUID().toString();
}
