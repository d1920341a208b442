/*
 * Decides whether a tool call's error or input is worth showing, treating null, blank and the
 * literal "(empty)" as nothing.
 */
package com.github.cyvotia.agent.message.contentRender

/**
 * Utility functions for validating tool call content
 */
object ToolCallUtils {

    fun isErrorMeaningful(error: String?): Boolean {
        return !error.isNullOrBlank() && error != "(empty)"
    }

    fun isInputMeaningful(input: Map<String, Any?>?, inputMessage: String?): Boolean {
        // && binds tighter than ||, so any non-empty input map counts even when the message is
        // "(empty)".
        return !input.isNullOrEmpty() || !inputMessage.isNullOrBlank() && inputMessage != "(empty)"
    }
}
