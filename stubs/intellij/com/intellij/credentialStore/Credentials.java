// Stand-in for the IntelliJ Platform: Credentials (user name and password), written from the plug-in's call sites.
package com.intellij.credentialStore;

public final class Credentials {
    private final String userName;
    private final String password;

    public Credentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public Credentials(String userName) {
        this(userName, null);
    }

    public String getUserName() {
        return userName;
    }

    public String getPasswordAsString() {
        return password;
    }

    @Override
    public String toString() {
        return "Credentials(userName=" + userName + ", password=" + (password == null ? "null" : "***") + ")";
    }
}
