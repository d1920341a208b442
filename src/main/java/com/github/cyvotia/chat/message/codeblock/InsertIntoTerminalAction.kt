/*
 * Sends a chat code block's text to the project's terminal and decides, from the block's language
 * tag, whether the block counts as a shell command. isShellCommand can be called without an
 * instance of the action. actionPerformed stops if there is no conversation service or project.
 * Otherwise it hands the block text, unchanged, to TerminalUtils.insertIntoTerminal.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.TerminalUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * An action that inserts a shell command code block into the terminal.
 * This action is used to insert shell commands from Copilot Chat Code Blocks into the terminal.
 */
class InsertIntoTerminalAction(
    val codeBlock: CodeBlock,
    private val conversationService: ConversationService?,
    private val log: Logger = GitHubLogger(InsertIntoTerminalAction::class.java),
) : AnAction(
        CopilotBundle.get("copilot.chat.message.code.block.terminal.action.title"),
        CopilotBundle.get("copilot.chat.message.code.block.terminal.action.description"),
        AllIcons.Nodes.Console,
    ) {

    companion object {
        /**
         * All entries are lowercase with no surrounding spaces, which matches the normalisation in
         * isShellCommand.
         */
        private val SUPPORTED_SHELL_LANGUAGES = setOf(
            "sh",
            "shell",
            "bash",
            "zsh",
            "fish",
            "cmd",
            "command",
            "terminal",
            "console",
            "powershell",
            "pwsh",
            "ps1"
        )

        /**
         * Check if the code block language is a shell command
         */
        fun isShellCommand(language: String?): Boolean {
            // Null, empty and whitespace-only language tags are never treated as shell commands.
            if (language.isNullOrBlank()) return false
            // Lowercasing and trimming let a tag such as " Bash " match "bash".
            val normalizedLanguage = language.lowercase().trim()
            return SUPPORTED_SHELL_LANGUAGES.contains(normalizedLanguage)
        }
    }

    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        if (conversationService == null) {
            log.debug("Conversation service is null")
            return
        }
        // Without a project there is no terminal to target, so the action quietly does nothing.
        val project = e.project ?: return
        val content = codeBlock.editorTextField.text

        // The block's text is passed without any indentation or other formatting.
        TerminalUtils.insertIntoTerminal(project, content)
    }
}
