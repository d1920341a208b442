/*
 * Identifies a repository by its owner, a GitHubUser, and its name.
 */
package com.github.cyvotia.github.codingAgent

import com.google.gson.annotations.SerializedName

data class GitHubRepository(@SerializedName("owner") val owner: GitHubUser, @SerializedName("name") val name: String)
