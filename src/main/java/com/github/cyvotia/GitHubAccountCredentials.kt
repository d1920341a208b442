/*
 * Holds a GitHub account's id, username, access token and server.
 */
package com.github.cyvotia

import org.jetbrains.plugins.github.api.GithubServerPath

data class GitHubAccountCredentials(
    val id: String,
    val username: String,
    val token: String,
    val server: GithubServerPath
) {
    /**
     * Shows only the username and host, so the token stays out.
     */
    override fun toString(): String {
        return "$username (${server.host})"
    }
}
