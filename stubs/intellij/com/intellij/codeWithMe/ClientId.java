// Stand-in for the IntelliJ Platform: ClientId (the stand-in host has only the local client), written from the plug-in's call sites.
package com.intellij.codeWithMe;

public final class ClientId {
    private static final ClientId LOCAL = new ClientId("Host");
    private final String value;

    private ClientId(String value) {
        this.value = value;
    }

    public static ClientId getCurrent() {
        return LOCAL;
    }

    public static ClientId getCurrentOrNull() {
        return LOCAL;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ClientId(" + value + ")";
    }
}
