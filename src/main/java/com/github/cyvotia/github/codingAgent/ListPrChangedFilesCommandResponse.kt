/*
 * Wraps the JSON files array of a pull request changed-files response.
 */
package com.github.cyvotia.github.codingAgent

import com.google.gson.annotations.SerializedName

data class ListPrChangedFilesCommandResponse(
    @SerializedName("files") val files: List<GitHubChangedFile>
)
