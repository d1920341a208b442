package com.github.cyvotia.util

import com.github.cyvotia.chat.conversation.agent.tool.BackgroundTerminalExecution
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.telemetry.ErrorReportService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.execution.ParametersListUtil
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.Timer
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalOptionsProvider
import org.jetbrains.plugins.terminal.TerminalProjectOptionsProvider
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.jetbrains.plugins.terminal.TerminalUtil

object TerminalUtils {
    private const val DEFAULT_TAB_NAME = "Copilot"

    private val log: Logger = GitHubLogger(TerminalUtils::class.java)

    // Maximum number of lines to return from terminal output
    private const val maxLineCount = 1000

    /**
     * Timeout for terminal command execution in milliseconds. If a command takes longer than this time to complete,
     * the method will return the partial output collected so far.
     */
    val timeout: Long = TimeUnit.MINUTES.toMillis(5)

    /**
     * Fire-and-forget: returns without waiting, and the text is inserted but not run, so the user
     * still has to press Enter.
     */
    fun insertIntoTerminal(project: Project, command: String) {
        if (!isTerminalPluginAvailable()) {
            log.warn("Terminal plugin is not available")
            return
        }

        val terminalManager = TerminalToolWindowManager.getInstance(project)
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Terminal")

        if (toolWindow == null) {
            log.warn("Terminal window not found")
            return
        }

        val workingDirectory = project.basePath ?: ""
        // The callback runs only once the tool window is shown, so the terminal lookup sees its
        // content manager in place.
        toolWindow.activate {
            val terminalWidget =
                getCurrentOrCreateTerminal(terminalManager, toolWindow, workingDirectory, isBackground = false, terminalId = null)
            if (terminalWidget == null) {
                log.warn("Failed to create or find terminal widget")
                return@activate
            }

            // Insert text after a short delay to ensure terminal is ready
            val timer =
                Timer(500) {
                    insertTextIntoTerminal(terminalWidget, command)
                }
            // A Swing timer fires on the EDT, and with repeats off it inserts the command exactly
            // once.
            timer.isRepeats = false
            timer.start()
        }
    }

    /**
     * Runs a command in the terminal and collects its output. Output collection ends once the command has
     * finished and its output has stopped changing, or after [timeout].
     *
     * @param project The project
     * @param command The command to execute
     * @return CompletableFuture that will complete with the command output
     */
    fun runCommandInTerminal(project: Project, command: String): CompletableFuture<String> {
        if (!isTerminalPluginAvailable()) {
            log.warn("Terminal plugin is not available")
            return CompletableFuture.failedFuture(RuntimeException("Terminal plugin is not available"))
        }

        val future = CompletableFuture<String>()

        // The terminal lookup and command execution run on the EDT, and this call blocks the
        // caller until they finish.
        ApplicationManager.getApplication().invokeAndWait{
            val terminalManager = TerminalToolWindowManager.getInstance(project)
            val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Terminal")

            if (toolWindow == null) {
                log.warn("Terminal window not found")
                future.completeExceptionally(RuntimeException("Terminal window not found"))
                return@invokeAndWait
            }

            toolWindow.activate(null)
            val workingDirectory = project.basePath ?: ""
            val terminalWidget =
                getCurrentOrCreateTerminal(terminalManager, toolWindow, workingDirectory, isBackground = false, terminalId = null)
            if (terminalWidget == null) {
                log.warn("Failed to create or find classic terminal widget")
                future.completeExceptionally(RuntimeException("Failed to create or find classic terminal widget"))
                return@invokeAndWait
            }

            terminalWidget.requestFocusInWindow()

            // Worked example: cursorY 10, 40 history lines and a 2-line command give 10 + 40 + 2 -
            // 1 = 51, the line where output is read from.
            val commandStartY = terminalWidget.terminal.cursorY + terminalWidget.terminalTextBuffer.historyLinesCount + command.lines().size - 1
            // Execute the command
            val lines = command.lines().filter { it.isNotBlank() }
            // A failing line fails the future, but the other lines still run and polling still
            // starts; any later complete call on that future has no effect.
            lines.forEach { line ->
                try {
                    terminalWidget.executeCommand(line)
                } catch (e: Exception) {
                    log.error("Failed to execute command: $line", e)
                    future.completeExceptionally(e)
                }
            }

            // Start async collection of output after the command starts in the terminal
            ApplicationManager.getApplication()
                .invokeLater {
                    // Polling sleeps between checks, so it runs on a pooled thread and never holds
                    // the EDT.
                    ApplicationManager.getApplication().executeOnPooledThread {
                        val sleep = 300L
                        val startTime = System.currentTimeMillis()
                        var lastOutput = ""
                        var output: String? = null
                        var isInterrupted = false

                        // Output must be stable across two polls 300 ms apart; a null result means
                        // still running and never ends the loop early.
                        while (System.currentTimeMillis() - startTime < timeout) {
                            Thread.sleep(sleep)
                            output = collectTerminalOutput(terminalWidget, commandStartY)
                            when {
                                output == null -> continue // Command is still running
                                // Blank output also ends the loop, so a command that prints
                                // nothing returns right after its first idle poll.
                                output == lastOutput || output.isNullOrBlank() -> break // Command has stopped
                                else -> lastOutput = output
                            }
                        }

                        // Handle timeout case where the command is still running
                        if (output == null) {
                            // On timeout the whole terminal text is returned, not only the part
                            // after the command start.
                            output = terminalWidget.text // Get whatever output we have so far
                            isInterrupted = true
                        }

                        // Complete the future with the output
                        future.complete(
                            when {
                                // With the 5-minute timeout this reports 300000 milliseconds.
                                isInterrupted -> "$output\n... (Command execution interrupted after $timeout milliseconds)"
                                else -> output
                            },
                        )
                    }
                }
        }

        return future
    }

    /**
     * Collects terminal output from a given starting line. Returns `null` if the command is still running. The output
     * is trimmed and limited to a maximum line count.
     */
    fun collectTerminalOutput(
        widget: ShellTerminalWidget,
        start: Int,
    ): String? {
        // Without a process connector it cannot tell whether the command has finished, so it is
        // treated as still running.
        val processTtyConnector = ShellTerminalWidget.getProcessTtyConnector(widget.ttyConnector) ?: return null
        if (TerminalUtil.hasRunningCommands(processTtyConnector)) return null

        // Worked example: start 51 with cursorY 20 and 40 history lines gives end 59, so 8 lines
        // are kept; if the end is not past the start, every line from the start on is kept.
        val commandEndY = widget.terminal.cursorY + widget.terminalTextBuffer.historyLinesCount - 1
        val currentTerminalOutput = widget.text
        return currentTerminalOutput.lineSequence()
            .drop(start)
            .run { if (commandEndY > start) take(commandEndY - start) else this }
            .joinToString("\n") { it.sanitizeLine() }
            .trim()
            .let { output ->
                // Split into lines and take only the allowed number of lines
                val lines = output.lines()
                // Trimming happens before counting, so leading and trailing blank lines never
                // count toward the 1000.
                if (lines.size > maxLineCount) {
                    lines.take(maxLineCount).joinToString("\n") + "\n... (output truncated at $maxLineCount lines)"
                } else {
                    output
                }
            }
    }

    /**
     * Runs a command in a background terminal. The terminal tab created is prefixed with "Copilot-" and contains
     * the start of the generated terminal id.
     *
     * @param project The project
     * @param command The command to execute
     * @return The background execution holding the terminal id, the widget and the command start line
     */
    fun runCommandInBackground(project: Project, command: String): BackgroundTerminalExecution {
        if (!isTerminalPluginAvailable()) {
            log.warn("Terminal plugin is not available")
            throw RuntimeException("Terminal plugin is not available")
        }

        val terminalId = UUID.randomUUID().toString()
        // Placeholder with an empty id and no widget; it is replaced at the end of the block, and
        // every failure before that throws.
        var backgroundTerminalExecution = BackgroundTerminalExecution("", command, null, 0)
        ApplicationManager.getApplication().invokeAndWait{
            val terminalManager = TerminalToolWindowManager.getInstance(project)
            val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Terminal")

            if (toolWindow == null) {
                log.warn("Terminal window not found")
                // Unlike runCommandInTerminal, failures here are thrown rather than passed back
                // through a future.
                throw RuntimeException("Terminal window not found")
            }

            toolWindow.activate(null)
            val workingDirectory = project.basePath ?: ""
            val terminalWidget =
                getCurrentOrCreateTerminal(
                    terminalManager,
                    toolWindow,
                    workingDirectory,
                    isBackground = true,
                    terminalId,
                )
            if (terminalWidget == null) {
                log.warn("Failed to create or find classic terminal widget")
                throw RuntimeException("Failed to create or find classic terminal widget")
            }

            terminalWidget.requestFocusInWindow()

            // Execute the command
            val commandStartY = terminalWidget.terminal.cursorY + terminalWidget.terminalTextBuffer.historyLinesCount + command.lines().size - 1
            val lines = command.lines().filter { it.isNotBlank() }
            lines.forEach { line ->
                try {
                    terminalWidget.executeCommand(line)
                } catch (e: Exception) {
                    log.error("Failed to execute command: $line", e)
                    throw RuntimeException("Failed to execute command: $line", e)
                }
            }

            // Record the terminal ID and command start position
            backgroundTerminalExecution = BackgroundTerminalExecution(terminalId, command, terminalWidget, commandStartY)
        }

        return backgroundTerminalExecution
    }

    private fun getCurrentOrCreateTerminal(
        terminalManager: TerminalToolWindowManager,
        toolWindow: ToolWindow,
        workingDirectory: String,
        isBackground: Boolean,
        terminalId: String?,
    ): ShellTerminalWidget? {
        // Background runs get their own tab named from the first 6 characters of the id, so they
        // never share the plain "Copilot" tab.
        val terminalTabName =
            if (isBackground && terminalId != null) {
                "$DEFAULT_TAB_NAME-${terminalId.take(6)}"
            } else {
                DEFAULT_TAB_NAME
            }

        // Check if there's already a terminal tab with the tab name
        val existingContent = toolWindow.contentManager.contents.find { it.displayName == terminalTabName }

        // When several tabs share a name, the first match is the one checked.
        return if (existingContent != null) {
            // Switch to existing terminal tab
            toolWindow.contentManager.selectedContent = existingContent
            val existingWidget = TerminalToolWindowManager.getWidgetByContent(existingContent) as? ShellTerminalWidget

            // Check if the terminal is busy (has running commands or is waiting for user input)
            if (existingWidget != null &&
                !existingWidget.hasRunningCommands() &&
                existingWidget.typedShellCommand == ""
            ) {
                // Reused only when idle with nothing typed at the prompt, so user input or a
                // running command is never mixed with ours.
                existingWidget
            } else {
                // Terminal is busy or could not be cast, create a new one
                createNewTerminal(terminalManager, workingDirectory, terminalTabName)
            }
        } else {
            // No existing terminal tab, create a new one
            createNewTerminal(terminalManager, workingDirectory, terminalTabName)
        }
    }

    /**
     * Creates a new terminal widget with the specified tab name in the provided working directory.
     */
    private fun createNewTerminal(
        terminalManager: TerminalToolWindowManager,
        workingDirectory: String,
        terminalTabName: String,
    ): ShellTerminalWidget {
        // Create a new terminal tab with the tab name
        val terminalShellWidget =
            terminalManager.createShellWidget(
                workingDirectory,
                terminalTabName,
                true,
                true,
            )

        // The widget is created with a tab name and a working directory, and an empty path is
        // passed as is when the project has no base path.
        return ShellTerminalWidget.asShellJediTermWidget(terminalShellWidget)
    }

    private fun insertTextIntoTerminal(widget: ShellTerminalWidget, text: String) {
        try {
            // Lowercased here, so the case-sensitive contains below still matches any spelling of
            // "powershell".
            val shellType = widget.shellCommand?.firstOrNull()?.lowercase() ?: ""
            // Trailing whitespace is removed from each line, so continuation markers stay at the
            // line end.
            val lines = text.lines().map { it.trimEnd() }
            val textToInsert = when {
                // Only a shell command containing "powershell" takes this branch; any other shell,
                // including one named pwsh, gets bracketed paste.
                shellType.contains("powershell", ignoreCase = false) -> lines.joinToString("\r\n")

                else -> {
                    // use bracketed paste mode to handle multi-line commands in Unix-like shells
                    val bracketedPasteStart = "\u001B[200~" // ESC [200~
                    val bracketedPasteEnd = "\u001B[201~" // ESC [201~
                    // Inside bracketed paste the shell takes embedded newlines as text, so a
                    // multi-line command is inserted without being run.
                    bracketedPasteStart + lines.joinToString("\n") + bracketedPasteEnd
                }
            }

            // With no tty connector nothing is written, and nothing is logged.
            widget.ttyConnector?.write(textToInsert)
        } catch (e: Exception) {
            log.error("Failed to insert text into terminal", e)
        }
    }

    /**
     * Obtains the terminal executable by resolving the shell path from the Copilot terminal, the terminal settings
     * and the project terminal settings, in that order.
     *
     * @return The name of the terminal executable (e.g., "powershell", "pwsh", "bash", "sh") or null if not
     *         available.
     */
    fun getTerminalExecutable(): String? {
        // Check if terminal plugin is available
        if (!isTerminalPluginAvailable()) {
            log.warn("Terminal plugin is not available")
            return null
        }

        var shellPath: String? = null
        try {
            // A shell path from a live Copilot tab wins over both settings, since it is what
            // actually runs.
            val project = ApplicationUtil.findCurrentProject()
            if (project != null) {
                shellPath = getCopilotTerminalShellPath(project)
                log.debug("getTerminalExecutable: shellPath from Copilot terminal = $shellPath")
            }
            if (shellPath.isNullOrBlank()) {
                shellPath = TerminalOptionsProvider.getInstance().shellPath
                log.debug("getTerminalExecutable: shellPath from TerminalOptionsProvider = $shellPath")
            }
            if (shellPath.isNullOrBlank() && project != null) {
                val projectOptionsProvider = TerminalProjectOptionsProvider.getInstance(project)
                shellPath = projectOptionsProvider.shellPath
                log.debug("getTerminalExecutable: shellPath from project options = $shellPath")
            }

            log.debug("getTerminalExecutable: final shellPath = $shellPath")
        } catch (e: Exception) {
            log.warn("Failed to determine terminal executable", e)
        } catch (e: NoClassDefFoundError) {
            val properties = mapOf("message" to "Terminal plugin classes not found when terminal plugin enabled")
            ErrorReportService.getInstance().reportException(e, properties, 0)
            log.warn("Terminal plugin classes not found", e)
        }

        val executable = shellPath?.let { extractExecutableFromPath(it) }
        log.debug("getTerminalExecutable: extracted executable = $executable")
        return executable
    }

    /**
     * Queries the shell path from the existing Copilot terminal widget, reflecting the actual shell that is
     * running in the terminal tab.
     *
     * @param project The project to get the Copilot terminal from
     * @return The shell path from the Copilot terminal, null if not available
     */
    private fun getCopilotTerminalShellPath(project: Project): String? {
        return try {
            val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Terminal")
                ?: return null

            // Find the Copilot terminal content by matching DEFAULT_TAB_NAME prefix
            val contentManager = toolWindow.contentManager
            val copilotContent = contentManager.contents.find { content ->
                val displayName = content.displayName
                // A prefix match, so background tabs named "Copilot-" plus an id are found too;
                // the first such tab in content order is used.
                displayName?.startsWith(DEFAULT_TAB_NAME) == true
            }

            if (copilotContent != null) {
                val widget = TerminalToolWindowManager.getWidgetByContent(copilotContent) as? ShellTerminalWidget
                widget?.shellCommand?.firstOrNull()
            } else {
                null
            }
        } catch (e: Exception) {
            log.debug("Failed to get shell path from Copilot terminal", e)
            null
        }
    }

    /**
     * Extracts the executable name from a shell path string.
     * Expects properly formatted paths with full paths and optional arguments.
     *
     * Example:
     * - "/bin/bash" → "bash"
     *
     * @param shellPath The shell path string from terminal configuration
     * @return The executable name without path or arguments
     */
    private fun extractExecutableFromPath(shellPath: String): String? {
        if (shellPath.isBlank()) return null

        return try {
            // Parse the command line considering quotes and spaces using IntelliJ utility
            val commandParts = ParametersListUtil.parse(shellPath, false, true)
            val executablePath = commandParts.firstOrNull() ?: return null

            // Extract just the executable name from the path
            File(executablePath).name
        } catch (e: Exception) {
            // Fallback to simple space-based parsing for malformed cases
            File(shellPath.trim().split("\\s+".toRegex()).first()).name
        }
    }

    /**
     * Removes runs of control characters other than tab, including DEL and C1 controls 0x7F-0x9F.
     */
    private fun String.sanitizeLine() = replace("[\\x00-\\x08\\x0A-\\x1F\\x7F-\\x9F]+".toRegex(), "")
}
