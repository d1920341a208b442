// Stand-in for the IntelliJ Platform: CredentialAttributes (the key of a stored credential), written from the plug-in's call sites.
package com.intellij.credentialStore;

import java.util.Objects;

public final class CredentialAttributes {
    private final String serviceName;
    private final String userName;

    public CredentialAttributes(String serviceName) {
        this(serviceName, null);
    }

    public CredentialAttributes(String serviceName, String userName) {
        this.serviceName = serviceName;
        this.userName = userName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CredentialAttributes && serviceName.equals(((CredentialAttributes) o).serviceName)
            && Objects.equals(userName, ((CredentialAttributes) o).userName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceName, userName);
    }
}
