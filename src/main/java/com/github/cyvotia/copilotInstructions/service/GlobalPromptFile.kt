/*
 * Immutable value that pairs a file name with that file's text content.
 */
package com.github.cyvotia.copilotInstructions.service

data class GlobalPromptFile(val fileName: String, val content: String)
