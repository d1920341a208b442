/*
 * Returns the output of a background command started through RunInTerminalTool, looked up by the
 * id the caller supplies. The stored execution provides the command text, a terminal widget and a
 * start value. The output TerminalUtils collects from them is returned inside a code fence,
 * together with the command.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.util.TerminalUtils

object GetTerminalOutputTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "get_terminal_output"

    private val log = GitHubLogger(GetTerminalOutputTool::class.java)

    override val toolDefinition by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "Get the output of a terminal command previous started with run_in_terminal",
            inputSchema =
                mapOf(
                    "type" to "object",
                    "properties" to
                        mapOf(
                            "id" to
                                mapOf("type" to "string", "description" to "The ID of the terminal command output to check."),
                        ),
                    "required" to listOf("id"),
                ),
        )
    }

    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult {
        val input = request.input ?: return LanguageModelToolResult.error("Error: Missing input")

        try {
            // A missing id returns an error result, while an id that is present but not a string
            // throws and lands in the catch below.
            val terminalId =
                input.get("id")?.asString
                    ?: return LanguageModelToolResult.error("Error: Missing terminal ID")

            // Only executions registered by RunInTerminalTool can be found; an unknown id is
            // reported back with the id quoted.
            val bgExecution =
                RunInTerminalTool.getBackgroundTerminalExecution(terminalId)
                    ?: return LanguageModelToolResult.error("Error: No terminal execution found with ID '$terminalId'")

            // TerminalUtils reads the widget using the execution's recorded start; with no widget,
            // output stays null.
            val output =
                bgExecution.widget?.let { widget ->
                    TerminalUtils.collectTerminalOutput(widget, bgExecution.start)
                }

            return LanguageModelToolResult.success("Executed command: '${bgExecution.command}'. \n\nOutput:\n```\n$output\n```")
        } catch (e: Exception) {
            // Logs the full exception, while the caller only gets its message.
            log.error("Error handling invocation", e)
            return LanguageModelToolResult.error("Error: ${e.message}")
        }
    }
}
