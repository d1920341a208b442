/*
 * Lists the work states a pull request's coding agent can report, and each constant maps through
 * Gson to its lowercase string.
 */
package com.github.cyvotia.github.codingAgent

import com.google.gson.annotations.SerializedName

enum class CopilotWorkingStatus(val value: String) {
    @SerializedName("not_copilot_issue") NOT_COPILOT_ISSUE("not_copilot_issue"),

    @SerializedName("in_progress") IN_PROGRESS("in_progress"),

    @SerializedName("done") DONE("done"),

    @SerializedName("error") ERROR("error")
}
