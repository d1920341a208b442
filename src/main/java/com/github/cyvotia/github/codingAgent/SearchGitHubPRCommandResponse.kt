/*
 * Wraps the JSON pullRequests array returned by a pull request search.
 */
package com.github.cyvotia.github.codingAgent

import com.google.gson.annotations.SerializedName

data class SearchGitHubPRCommandResponse(
    @SerializedName("pullRequests") val pullRequests: List<GitHubPullRequest>
)
