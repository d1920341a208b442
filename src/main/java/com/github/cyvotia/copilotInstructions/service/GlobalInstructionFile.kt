/*
 * Pairs an instruction file's bare name with its text content.
 */
package com.github.cyvotia.copilotInstructions.service

data class GlobalInstructionFile(val fileName: String, val content: String)
