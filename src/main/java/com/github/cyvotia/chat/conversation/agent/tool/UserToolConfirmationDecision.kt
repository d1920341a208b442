package com.github.cyvotia.chat.conversation.agent.tool

import com.intellij.openapi.project.Project

/**
 * Represents the possible outcomes when requesting user confirmation for a tool use.
 */
sealed interface UserToolConfirmationDecision {
    /**
     * Retrieves the associated IntelliJ IDEA project context in which a tool use is
     * being resolved.
     *
     * @return The `Project` instance, or null when none is attached.
     */
    val project: Project?

    /**
     * User accepted execution of this particular tool call.
     */
    data class Accepted(override val project: Project) : UserToolConfirmationDecision

    /**
     * User dismissed the confirmation dialog.
     */
    data class Dismissed(override val project: Project) : UserToolConfirmationDecision

    /**
     * The confirmation dialog timed out without any explicit user interaction.
     */
    data object TimedOut : UserToolConfirmationDecision {
        /**
         * TimedOut is one shared object, so no project is passed in. The project is read from
         * storedProject, which starts as null.
         */
        private var storedProject: Project? = null

        /**
         * Only this case has a nullable project. Every other decision always carries one.
         */
        override val project: Project?
            get() = storedProject
    }

    /**
     * User accepted and requested that future invocations of the same MCP server should be allowed without further
     * prompts during the current session.
     */
    data class AcceptedForSession(
        override val project: Project,
        val mcpServerName: String,
    ) : UserToolConfirmationDecision
}
