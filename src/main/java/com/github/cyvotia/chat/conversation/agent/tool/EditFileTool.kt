/*
 * Implements the insert_edit_into_file tool, which takes a whole replacement document rather than
 * a diff. The lazily built definition requires filePath, code and explanation, and its description
 * asks the model for the complete updated content. handleInvocation checks input, filePath,
 * absoluteness, code and explanation in that order, stopping at the first failure. It then
 * publishes the path and new content on EditFileToolEventListener.TOPIC for subscribers to apply;
 * the explanation is only validated, never forwarded.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.application

/**
 * Tool for editing files in the workspace
 */
object EditFileTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "insert_edit_into_file"

    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "Insert new code into an existing file in the workspace. " +
                    "Use this tool once per file that needs to be modified, " +
                    "even if there are multiple changes for a file. " +
                    "Generate the \"explanation\" property first.\n" +
                    "\n" +
                    "You must provide the complete updated document content with all changes included.",
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "filePath" to mapOf(
                        "type" to "string",
                        "description" to "An absolute path to the file to edit."
                    ),
                    "code" to mapOf(
                        "type" to "string",
                        "description" to "The complete updated document content with all changes included."
                    ),
                    "explanation" to mapOf(
                        "type" to "string",
                        "description" to "A short explanation of the edit being made."
                    )
                ),
                "required" to listOf("filePath", "code", "explanation")
            ),
        )
    }

    /**
     * On success, returns the submitted code itself as the result text, so the model sees back
     * exactly the content it sent.
     */
    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult {
        val input = request.input
        if (input == null) {
            return LanguageModelToolResult.Companion.error("Missing input")
        }

        return try {
            val filePath = input.get("filePath")?.asString
            val code = input.get("code")?.asString
            val explanation = input.get("explanation")?.asString

            if (filePath == null) {
                return LanguageModelToolResult.Companion.error("Missing filePath parameter")
            }
            // A relative path such as "lib/Util.kt" is rejected with a message quoting it; an
            // absolute one continues to the next check.
            if (!FileUtil.isAbsolute(filePath)) {
                return LanguageModelToolResult.error("Error: filePath must be an absolute path, but get `$filePath`")
            }
            if (code == null) {
                return LanguageModelToolResult.Companion.error("Missing code parameter")
            }
            // explanation must be present even though subscribers never receive it; a request
            // lacking it publishes nothing.
            if (explanation == null) {
                return LanguageModelToolResult.Companion.error("Missing explanation parameter")
            }

            // Every subscriber runs before this call returns. An exception from one is caught
            // below and returned as an error result, so the success line is never reached for that
            // request.
            application.messageBus.syncPublisher(EditFileToolEventListener.Companion.TOPIC)
                .onDocumentEdit(request.identifier, filePath, code)

            LanguageModelToolResult.Companion.success(code)
        } catch (e: Exception) {
            LanguageModelToolResult.Companion.error("Failed to editing file: ${e.message}")
        }
    }
}
