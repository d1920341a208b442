/*
 * Immutable value that carries instruction content with a flag saying whether it is valid.
 */
package com.github.cyvotia.copilotInstructions.service

data class InstructionsConfiguration(val valid: Boolean, val content: String)
