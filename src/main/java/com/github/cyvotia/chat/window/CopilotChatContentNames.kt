package com.github.cyvotia.chat.window

/**
 * Constants for the named content slots in the Copilot chat tool window.
 * Each content slot is a [javax.swing.JComponent] that maps to one of these names.
 */
object CopilotChatContentNames {
    /**
     * These strings are the keys of CopilotChatSessionPanel.contents, and its default slot prefers
     * ASK_AND_AGENT over EDIT.
     */
    const val ASK_AND_AGENT = "AskAndAgent"
    const val EDIT = "Edit"

    /**
     * Returns all content names in priority order (ASK_AND_AGENT, EDIT).
     */
    fun getAllContentNames(): List<String> = listOf(ASK_AND_AGENT, EDIT)
}
