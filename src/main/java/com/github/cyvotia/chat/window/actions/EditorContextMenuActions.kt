/*
 * Adds a GitHub Copilot submenu to the project view, editor and editor tab right-click menus, and
 * later fills it with slash commands from prompt templates. register builds an instance whose
 * constructor subscribes onPromptTemplates to template updates, then builds the submenu and
 * appends it to each menu. When templates arrive, those scoped to the editor become actions
 * prepended to the submenu, which is found in each menu by its text. Template actions only land in
 * a menu that already holds the submenu; otherwise they are dropped for that menu.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.edit.workingSet.WorkingSetAction
import com.github.cyvotia.chat.actions.SlashCommandAction
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.inline.OpenInlineChatAction
import com.github.cyvotia.chat.references.ReferenceAction
import com.github.cyvotia.codeReview.CodeSnippetsReviewAction
import com.github.cyvotia.platform.utils.appendSection
import com.github.cyvotia.platform.utils.prependSection
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.template.ChatPromptTemplateListener
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup

class EditorContextMenuActions private constructor(
    val log: Logger = GitHubLogger(EditorContextMenuActions::class.java)
) {

    /**
     * If templates are delivered during this call, no submenu is attached yet and
     * addToGitHubActionGroup finds nothing to add to.
     */
    init {
        ChatPromptTemplateListener.register(::onPromptTemplates)
    }

    /**
     * Any exception is logged and swallowed, so a failure partway leaves some menus populated and
     * others not, instead of propagating to the caller.
     */
    private fun registerChatActions() {
        try {
            // Create GitHub Copilot action group
            val copilotActionGroup = DefaultActionGroup(GITHUB_COPILOT, true).apply {
                templatePresentation.icon = CopilotIcons.COPILOT
            }

            // Get the existing ActivateGitHubCopilotChatToolWindow action, safely handle potential null
            ActionManager.getInstance().getAction("ActivateGitHubCopilotChatToolWindow")?.let { chatAction ->
                copilotActionGroup.addSeparator()
                copilotActionGroup.add(chatAction)
            }

            // Create and add "Review code" action
            copilotActionGroup.addSeparator()
            copilotActionGroup.add(CodeSnippetsReviewAction())

            // Create and add "Reference code" action
            copilotActionGroup.addSeparator()
            copilotActionGroup.add(ReferenceAction())
            copilotActionGroup.add(WorkingSetAction())

            // Create and add "Open inline chat" action
            copilotActionGroup.addSeparator()
            copilotActionGroup.add(OpenInlineChatAction())

            // Append to various right click entry points
            addGitHubCopilotActionGroup("ProjectViewPopupMenu", copilotActionGroup)
            addGitHubCopilotActionGroup("EditorPopupMenu", copilotActionGroup)
            addGitHubCopilotActionGroup("EditorTabPopupMenu", copilotActionGroup)
        } catch (e: Exception) {
            log.warn("Failed to register right click entry points", e)
        }
    }

    /**
     * Templates without an "editor" scope are skipped; each kept one becomes an action labelled
     * with its short description and carrying its id.
     */
    private fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>) {
        // Generate slash command actions for the prompt templates scoped to the editor
        val slashCommandActions = promptTemplates.values
            .filter { it.scopes.contains("editor") }
            .map { SlashCommandAction(it.shortDescription, it.id) }

        // The same action instances are added to all three menus.
        if (slashCommandActions.isNotEmpty()) {
            // Add slash command actions to the GitHub Copilot action group
            addToGitHubActionGroup("ProjectViewPopupMenu", slashCommandActions)
            addToGitHubActionGroup("EditorPopupMenu", slashCommandActions)
            addToGitHubActionGroup("EditorTabPopupMenu", slashCommandActions)
        }
    }

    /**
     * Skips a missing menu id, and skips the append when a submenu with the same text is already
     * there, so repeated registration attaches it once.
     */
    private fun addGitHubCopilotActionGroup(target: String, actionGroup: DefaultActionGroup) {
        val targetGroup = ActionManager.getInstance().getAction(target)
        if (targetGroup == null) return
        // Check if GITHUB_COPILOT action group already exists
        val existingGroup = (targetGroup as DefaultActionGroup).childActionsOrStubs.any {
            it is DefaultActionGroup && it.templatePresentation.text == GITHUB_COPILOT
        }
        if (existingGroup.not()) {
            targetGroup.appendSection(actionGroup)
        }
    }

    /**
     * Finds the submenu by text in the named menu and adds the actions as one section, at its
     * start by default; if the menu or submenu is absent, nothing happens.
     */
    private fun addToGitHubActionGroup(groupName: String, actions: List<AnAction>, prepend: Boolean = true) {
        val targetGroup = ActionManager.getInstance().getAction(groupName)
        if (targetGroup == null) return
        val githubActionGroup = (targetGroup as DefaultActionGroup).childActionsOrStubs.firstOrNull {
            it is DefaultActionGroup && it.templatePresentation.text == GITHUB_COPILOT
        } as DefaultActionGroup?

        if (githubActionGroup != null) {
            if (prepend) {
                // Prepend actions to the GitHub Copilot action group
                githubActionGroup.prependSection(*actions.toTypedArray())
            } else {
                // Append actions to the GitHub Copilot action group
                githubActionGroup.appendSection(*actions.toTypedArray())
            }
        }
    }

    companion object {
        private const val GITHUB_COPILOT = "GitHub Copilot"

        /**
         * Each call makes a new instance and so adds another template subscription.
         */
        fun register() {
            EditorContextMenuActions().registerChatActions()
        }
    }
}
