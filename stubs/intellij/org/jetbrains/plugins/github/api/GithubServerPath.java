// Stand-in for the IntelliJ Platform: the address of a GitHub server, written from the plug-in's call sites.
package org.jetbrains.plugins.github.api;

import java.util.Objects;

public class GithubServerPath {
    public static final String DEFAULT_HOST = "github.com";
    public static final GithubServerPath DEFAULT_SERVER = new GithubServerPath(DEFAULT_HOST);

    private final String host;

    public GithubServerPath(String host) { this.host = host; }

    public String getHost() { return host; }

    /** True for github.com itself (not GitHub Enterprise). */
    public boolean isGithubDotCom() { return DEFAULT_HOST.equalsIgnoreCase(host); }

    @Override
    public boolean equals(Object o) { return o instanceof GithubServerPath && Objects.equals(((GithubServerPath) o).host, host); }

    @Override
    public int hashCode() { return Objects.hashCode(host); }

    @Override
    public String toString() { return "https://" + host; }
}
