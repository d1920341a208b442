/*
 * Implements the create_file tool: a lazily built definition advertises two required string
 * inputs, and handleInvocation validates them before announcing the file on the application
 * message bus. Validation runs in a fixed order: input, filePath, absolute path, then content. It
 * returns at the first failure, so a request missing both fields reports only filePath. Writing
 * the file is left to subscribers of CreateFileToolEventListener.TOPIC; this object reports
 * success once they return.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.application

/**
 * Tool for creating new files in the workspace
 */
object CreateFileTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "create_file"

    /**
     * Built on first access and reused for every later read.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "This is a tool for creating a new file in the workspace. " +
                    "The file will be created with the specified content.",
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "filePath" to mapOf(
                        "type" to "string",
                        "description" to "The absolute path to the file to create."
                    ),
                    "content" to mapOf(
                        "type" to "string",
                        "description" to "The content to write to the file."
                    )
                ),
                "required" to listOf("filePath", "content")
            )
        )
    }

    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult {
        val input = request.input
        // Checked outside the try, so this error is returned directly.
        if (input == null) {
            return LanguageModelToolResult.error("Error: Missing input")
        }

        return try {
            val filePath = input.get("filePath")?.asString
            val content = input.get("content")?.asString

            if (filePath == null) {
                return LanguageModelToolResult.error("Error: Missing filePath parameter")
            }
            // Relative paths are refused: "src/Main.kt" returns an error quoting that path, while
            // "/tmp/Main.kt" passes on.
            if (!FileUtil.isAbsolute(filePath)) {
                return LanguageModelToolResult.error("Error: filePath must be an absolute path, but get `$filePath`")
            }
            if (content == null) {
                return LanguageModelToolResult.error("Error: Missing content parameter")
            }

            // syncPublisher delivers to every subscriber before returning, so an exception thrown
            // by a subscriber reaches the catch below and becomes an error result instead of a
            // success.
            application.messageBus.syncPublisher(CreateFileToolEventListener.Companion.TOPIC)
                .onFileCreated(request.identifier, filePath, content)

            LanguageModelToolResult.success("Successfully created file: $filePath")
        } catch (e: Exception) {
            LanguageModelToolResult.error("Error creating file: ${e.message}")
        }
    }
}
