/*
 * Exposes a run_in_terminal tool to the language model. The tool definition describes three
 * required parameters. handleInvocation validates them, gets the user's confirmation decision,
 * picks a project and runs the command. Foreground commands suspend until the terminal output
 * arrives and return it. Background commands return at once with a terminal ID, and their
 * execution is kept in a concurrent map that getBackgroundTerminalExecution reads by that ID.
 * Failures become error results, except coroutine cancellation, which is rethrown.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.util.ApplicationUtil
import com.github.cyvotia.util.Either
import com.github.cyvotia.util.Left
import com.github.cyvotia.util.Right
import com.github.cyvotia.util.TerminalUtils
import com.google.gson.JsonObject
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await

/**
 * A singleton, so the background-execution map below is shared by every invocation of this tool in
 * the application.
 */
object RunInTerminalTool : LanguageModelToolRegistration {

    const val TOOL_NAME = "run_in_terminal"
    private val log = GitHubLogger(RunInTerminalTool::class.java)

    private val toolCallParametersMap = ConcurrentHashMap<String, CompletableFuture<Triple<String, String, Boolean>>>()

    // Store background terminal executions for later retrieval
    private val backgroundTerminalExecutions =
        ConcurrentHashMap<String, BackgroundTerminalExecution>()

    /**
     * Built on first access, so the shell path shown to the model is read only once. When
     * TerminalUtils finds no executable, the Shell line is left empty. The final map supplies the
     * title and message of the confirmation prompt.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            TOOL_NAME,
            // Line breaks are written as literal "\n" sequences in this description
            "This tool allows you to execute shell commands in a persistent terminal session, preserving environment variables, working directory, and other context across multiple commands.\\n\\nShell: ${TerminalUtils.getTerminalExecutable() ?: ""}\\n\\nCommand Execution:\\n- Supports chaining with && or ; (e.g., npm install && npm start).\\n- Supports multi-line commands \\n\\nDirectory Management:\\n- Use absolute paths to avoid navigation issues.\\n\\nProgram Execution:\\n- Supports Python, Node.js, and other executables.\\n- Install dependencies via pip, npm, etc.\\n\\nBackground Processes:\\n- For long-running tasks (e.g., servers), set isBackground=true.\\n- Returns a terminal ID for checking status and runtime later.\\n\\nImportant Notes:\\n- If the command may produce excessively large output, use head or tail to reduce the output.\\n- If a command may use a pager, you must add something to disable it. For example, you can use `git --no-pager`. Otherwise you should add something like ` | cat`. Examples: git, less, man, etc.",
            mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "command" to mapOf(
                        "type" to "string",
                        "description" to "The command to run in the terminal."
                    ),
                    "explanation" to mapOf(
                        "type" to "string",
                        "description" to "A one-sentence description of what the command does. This will be shown to the user before the command is run."
                    ),
                    "isBackground" to mapOf(
                        "type" to "boolean",
                        "description" to "Whether the command starts a background process. If true, the command will run in the background and you will not see the output. If false, the tool call will block on the command finishing, and then you will get the output. Examples of backgrond processes: building in watch mode, starting a server. You can check the output of a backgrond process later on by using copilot_getTerminalOutput."
                    )
                ),
                "required" to listOf("command", "explanation", "isBackground")
            ),
            mapOf(
                "title" to "Run Command in Terminal",
                "message" to "This command will be executed in your local terminal. Please review it carefully before proceeding.",
            )
        )
    }

    /**
     * Looked up from the service container on each access rather than cached.
     */
    private val toolConfirmationManager: ToolConfirmationManager
        get() = service<ToolConfirmationManager>()

    /**
     * Parameters are validated before any confirmation is requested, so a malformed request
     * returns an error without involving the user.
     */
    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult {
        val input = request.input ?: return LanguageModelToolResult.error("Error: Missing input")

        try {
            val parametersResult = extractParameters(input)

            when (parametersResult) {
                is Left -> return LanguageModelToolResult.error(parametersResult.value)
                is Right -> {
                    val (command, explanation, isBackground) = parametersResult.value

                    // Get user confirmation
                    val decision = toolConfirmationManager.getToolConfirmationDecision(request.identifier)

                    // Accepted supplies its own project and Dismissed ends with a cancelled
                    // result. Any other decision falls back to the currently open project, which
                    // is an error when none is open.
                    val project = when (decision) {
                        is UserToolConfirmationDecision.Accepted -> {
                            decision.project
                        }
                        is UserToolConfirmationDecision.Dismissed -> {
                            return LanguageModelToolResult.cancelled("Cancelled by user")
                        }
                        else -> {
                            ApplicationUtil.findCurrentProject()
                                ?: return LanguageModelToolResult.error("Error: No open project found")
                        }
                    }

                    return runCommandAfterConfirmation(project, command, explanation, isBackground)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being turned into an
            // error result by the catch-all below.
            throw e
        } catch (e: Exception) {
            return LanguageModelToolResult.error("Error handling tool invocation: ${e.message}")
        }
    }

    /**
     * Checks the fields in the order command, explanation, isBackground and reports only the first
     * missing one. For example, {command: ls, explanation: List} yields Left with "Error: Missing
     * isBackground parameter". A present value that Gson cannot convert throws instead, and
     * handleInvocation's catch turns that into an error result.
     */
    fun extractParameters(input: JsonObject?): Either<String, RunInTerminalInput> {
        val command = input?.get("command")?.asString
        val explanation = input?.get("explanation")?.asString
        val isBackground = input?.get("isBackground")?.asBoolean

        if (command == null) {
            return Left("Error: Missing command parameter")
        }

        if (explanation == null) {
            return Left("Error: Missing explanation parameter")
        }

        if (isBackground == null) {
            return Left("Error: Missing isBackground parameter")
        }

        return Right(
            RunInTerminalInput(
                command = command,
                explanation = explanation,
                isBackground = isBackground
            )
        )
    }

    /**
     * Reads the map filled by background runs, keyed by the ID returned to the model; an unknown
     * ID gives null.
     */
    fun getBackgroundTerminalExecution(terminalId: String): BackgroundTerminalExecution? {
        return backgroundTerminalExecutions[terminalId]
    }

    private suspend fun runCommandAfterConfirmation(
        project: Project,
        command: String,
        explanation: String,
        isBackground: Boolean
    ): LanguageModelToolResult = try {
        if (isBackground) {
            val backgroundExecution = TerminalUtils.runCommandInBackground(project, command)
            // Stored before replying, so the ID in the message can already be resolved by
            // getBackgroundTerminalExecution.
            backgroundTerminalExecutions[backgroundExecution.terminalId] = backgroundExecution
            LanguageModelToolResult.success("Command is running in terminal with ID=${backgroundExecution.terminalId}.")
        } else {
            // Suspends until the terminal future completes. For command ls with explanation "Lists
            // files.", the result reads "Executed command: 'ls'. Lists files." followed by the
            // output in a fenced block.
            val result = TerminalUtils
                .runCommandInTerminal(project, command)
                .await()
            val baseMessage = "Executed command: '$command'. $explanation"
            LanguageModelToolResult.success("$baseMessage\n\nOutput:\n```\n$result\n```")
        }
    } catch (e: RuntimeException) {
        // Only the widget-creation failure gets a dedicated message. Any other RuntimeException,
        // including a CancellationException thrown while awaiting, is rethrown past the sibling
        // catches to handleInvocation, which rethrows cancellation and reports the rest as a
        // handling error.
        if (e.message?.contains("Failed to create or find classic terminal widget") == true) {
            log.warn("Error creating classic terminal widget", e)
            LanguageModelToolResult.error("Could not create classic terminal window. Please try using the Classic Terminal from the View menu instead. Or upgrade your IDE to version 2025.2 or later.")
        } else {
            throw e
        }
    } catch (e: InterruptedException) {
        // Interruption is logged and returned with its own wording rather than the generic failure
        // message.
        log.warn("Command execution interrupted", e)
        LanguageModelToolResult.error("Command execution was interrupted: ${e.message}")
    } catch (e: Exception) {
        log.warn("Error running terminal command", e)
        LanguageModelToolResult.error("Error running command: ${e.message}")
    }
}
