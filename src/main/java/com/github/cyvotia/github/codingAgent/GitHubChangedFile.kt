/*
 * Holds one changed file's name, read from the JSON field fileName.
 */
package com.github.cyvotia.github.codingAgent

import com.google.gson.annotations.SerializedName

data class GitHubChangedFile(@SerializedName("fileName") val fileName: String)
