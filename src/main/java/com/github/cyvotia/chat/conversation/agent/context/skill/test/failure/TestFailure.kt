/*
 * Gson-serialized record of one failing test: its name, file URI and location, plus an optional
 * suite and failure reason.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.google.gson.annotations.SerializedName

data class TestFailure(
    @SerializedName("testName") val testName: String,
    @SerializedName("testSuite") val testSuite: String? = null,
    @SerializedName("testFileUri") val testFileUri: String,
    @SerializedName("testLocation") val testLocation: Location,
    @SerializedName("failureReason") val failureReason: String? = null
)
