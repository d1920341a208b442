/*
 * Carries a GitHub account's login, its only JSON field.
 */
package com.github.cyvotia.github.codingAgent

import com.google.gson.annotations.SerializedName

data class GitHubUser(@SerializedName("login") val login: String)
