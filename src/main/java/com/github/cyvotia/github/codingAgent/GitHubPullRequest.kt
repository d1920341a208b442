/*
 * Models a pull request as read from JSON, nesting its author and repository as GitHubUser and
 * GitHubRepository. The last three fields are nullable and default to null, covering payloads that
 * leave out draft, body or copilotWorkStatus.
 */
package com.github.cyvotia.github.codingAgent

import com.google.gson.annotations.SerializedName

data class GitHubPullRequest(
    @SerializedName("id") val id: Long,
    @SerializedName("number") val number: Int,
    @SerializedName("title") val title: String,
    @SerializedName("html_url") val htmlUrl: String,
    @SerializedName("user") val user: GitHubUser,
    @SerializedName("repository") val repository: GitHubRepository,
    @SerializedName("draft") val draft: Boolean? = null,

    /** pull request body text (nullable) */
    @SerializedName("body") val body: String? = null,

    /** copilot work status (nullable) */
    @SerializedName("copilotWorkStatus") val copilotWorkStatus: CopilotWorkingStatus? = null
)
