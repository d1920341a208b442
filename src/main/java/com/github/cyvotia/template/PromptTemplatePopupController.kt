/*
 * Drives a slash-command suggestion popup for a text component. updateState filters templates by
 * the text after a leading slash, and when the matches change it rebuilds the list and shows a new
 * popup above the parent. highlightPrevious and highlightNext move the selection with wrap-around.
 * select, or a click in the list, sends the chosen template down one of three paths: a client-side
 * callback that clears the input, MCP prompt resolution on pooled threads, or the server-side
 * handler. The popup, list and last results are shared mutable state, and the list exists only
 * after a non-empty updateState, which the isPopupEnabled guards rely on.
 */
package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.ui.popup.showAbove
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.util.application
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.text.JTextComponent

class PromptTemplatePopupController(
    private val parentComponent: JComponent,
    private val promptTemplateScopes: List<PromptTemplateScope> = emptyList(),
    private val onClientSideTemplateCallback: (String) -> Unit = {},
    private val onServerSideTemplateSelected: (ConversationPromptTemplate) -> Unit = { template ->
        if (parentComponent is JTextComponent) {
            // The default handler replaces the whole input with "/id ", and the trailing space
            // matters: "/explain " splits into two pieces, so the next updateState closes the
            // popup.
            parentComponent.text = "/${template.id} "
        }
    },
) : PromptTemplatePopupHandler {
    private val promptTemplateService = PromptTemplateService()
    private var popup: JBPopup? = null
    private val promptTemplates = promptTemplateService.getPromptTemplates() + promptTemplateService.getMcpPromptTemplates()
    // Holds the last matches shown, so keystrokes that produce the same matches keep the current
    // popup and selection instead of rebuilding them.
    private var previousResults: List<ConversationPromptTemplate> = emptyList()
    // Assigned only in updateState. The navigation and select methods touch it only after
    // isPopupEnabled() is true, which needs a popup created right after this assignment.
    private lateinit var list: PromptTemplateList
    private val splitRegex = "\\s+".toRegex()
    private val log: Logger = GitHubLogger(PromptTemplatePopupController::class.java)

    init {
        // Register client-side callbacks
        registerClientSideCallbacks()
    }

    private fun registerClientSideCallbacks() {
        // Registered through the service's companion under fixed ids, once for each controller
        // built.
        PromptTemplateService.registerClientSideCallback("clearFileContext") {
            // Fire callback for clearFileContext command
            onClientSideTemplateCallback("clearFileContext")
        }

        PromptTemplateService.registerClientSideCallback("add_open_files") {
            // Fire callback for add_open_files command  
            onClientSideTemplateCallback("add_open_files")
        }
    }

    override fun updateState(text: String) {
        // Only show the popup in the beginning of a prompt and only in the first word
        val isSingleWord = splitRegex.split(text).size == 1
        if (text.isNotEmpty() && text.first() == '/' && isSingleWord) {
            runOnEdt {
                // Include templates from all configured scopes
                val filterText = text.substring(1)
                
                // Get server-side and MCP templates from all configured scopes
                val serverResults = promptTemplateService.getPromptTemplates(filterText, promptTemplateScopes)
                val mcpResults = promptTemplateService.getMcpPromptTemplates(filterText, promptTemplateScopes)
                val results = serverResults + mcpResults

                // Uses List equality, so the popup is rebuilt only when the ordered matches
                // differ.
                if (results != previousResults) {
                    list = newList(results.toComponent())
                    popup?.let {
                        // The old popup is closed before the reference is replaced, so no visible
                        // popup is left without a handle to cancel it.
                        if (it.isVisible) it.cancel()
                    }

                    // With no matches the old popup stays closed, and previousResults still
                    // becomes empty.
                    if (results.isNotEmpty()) {
                        popup =
                            JBPopupFactory.getInstance()
                                .createComponentPopupBuilder(list, null)
                                .setRequestFocus(false)
                                .setMinSize(Dimension(parentComponent.width, 0))
                                .createPopup()
                        popup?.showAbove(parentComponent)
                        list.selectedIndex = 0 // select the first item
                        updateParentAccessibility()
                    }

                    previousResults = results
                }
            }
        } else {
            // Resetting the results means retyping the same slash prefix rebuilds and reshows the
            // popup, even though the matches equal the earlier ones.
            previousResults = emptyList()
            popup?.cancel()
        }
    }

    override fun close() {
        popup?.cancel()
    }

    /**
     * Property form of isPopupEnabled(), which the input controllers read.
     */
    val isPopupEnabled: Boolean
        // The JvmName avoids a JVM signature clash between this getter and the isPopupEnabled()
        // function below.
        @JvmName("isPopupEnabledState") get() = isPopupEnabled()

    override fun isPopupEnabled(): Boolean {
        // A null popup counts as disabled; otherwise the popup must be both visible and not
        // disposed.
        return popup?.isVisible == true && popup?.isDisposed == false
    }

    fun highlightPrevious() {
        if (!isPopupEnabled()) {
            return
        }

        if (list.selectedIndex > 0) {
            list.selectedIndex -= 1
        } else {
            // Wraps to the end. From index 0, or from -1 when nothing is selected, a three-item
            // list moves to index 2.
            list.selectedIndex = list.itemsCount - 1
        }

        updateParentAccessibility()
    }

    fun highlightNext() {
        if (!isPopupEnabled()) {
            return
        }

        if (list.selectedIndex < list.itemsCount - 1) {
            list.selectedIndex += 1
        } else {
            // Wraps from the last item back to the first.
            list.selectedIndex = 0
        }

        updateParentAccessibility()
    }

    fun select(
        onSelect: (PromptTemplateListItemComponent) -> Unit = {
            val template = it.conversationPromptTemplate
            if (PromptTemplateService.isClientSideTemplate(template.id)) {
                // Fire callback for client-side commands instead of setting text
                onClientSideTemplateCallback(template.id)
                // Clear the input field
                if (parentComponent is JTextComponent) {
                    parentComponent.text = ""
                }
            } else if (isMcpTemplate(template.id)) {
                onMcpTemplateSelected(template)
            } else {
                onServerSideTemplateSelected(template)
            }
        },
    ) {
        if (!isPopupEnabled()) {
            return
        }

        // A disabled item blocks selection and leaves the popup open.
        if (list.selectedValue?.isEnabled == false) {
            return
        }

        if (list.selectedValue != null) {
            onSelect(list.selectedValue as PromptTemplateListItemComponent)
        }
        // Closes the popup after dispatch, and also when no item is selected.
        popup?.cancel()
    }

    private fun newList(data: List<PromptTemplateListItemComponent>) =
        PromptTemplateList(data) {
            // Clicks on disabled items are ignored and the popup stays open. Enabled items take
            // the same three-way dispatch as select's default.
            if (it.isEnabled) {
                val template = it.conversationPromptTemplate
                
                if (PromptTemplateService.isClientSideTemplate(template.id)) {
                    // Fire callback for client-side commands instead of setting text
                    onClientSideTemplateCallback(template.id)
                    // Clear the input field
                    if (parentComponent is JTextComponent) {
                        parentComponent.text = ""
                    }
                } else if (isMcpTemplate(template.id)) {
                    onMcpTemplateSelected(template)
                } else {
                    onServerSideTemplateSelected(template)
                }

                popup?.cancel()
            }
        }

    /**
     * Checks if a template ID corresponds to an MCP template.
     */
    private fun isMcpTemplate(templateId: String): Boolean {
        // Checks the id against the full, unfiltered MCP list, fetched from the service on each
        // call.
        return promptTemplateService.getMcpPromptTemplates()
            .any { it.id == templateId }
    }

    /**
     * Handles the selection of MCP templates.
     */
    private fun onMcpTemplateSelected(template: ConversationPromptTemplate) {
        // Set the text to show the selected template
        if (parentComponent is JTextComponent) {
            parentComponent.text = "/${template.id} "
        }

        // Parse the template ID to get server and prompt names
        val templateNameParts = template.id.split(".")
        // Example: "mcp.git.commit" gives server "git" and prompt "commit". "mcp.a.b.c" has four
        // parts, so it is only logged, and "/mcp.a.b.c " stays in the input.
        if (templateNameParts.size == 3 && templateNameParts[0] == "mcp") {
            val serverName = templateNameParts[1]
            val promptName = templateNameParts[2]

            val arguments = template.arguments ?: emptyList()

            if (arguments.isNotEmpty()) {
                // Show arguments popup with completion suggestions for each argument
                application.executeOnPooledThread {
                    val argumentsWithSuggestions = arguments.associateWith { argument ->
                        promptTemplateService.completePrompt(
                            serverName = serverName,
                            promptName = promptName, 
                            argumentName = argument.name,
                            currentValue = "",
                            alreadyResolved = emptyMap()
                        )
                    }

                    runOnEdt {
                        // When the user submits values, the prompt is fetched on a pooled thread
                        // and written on the EDT, replacing the "/id " text set above.
                        McpPromptArgumentsPopup(parentComponent, argumentsWithSuggestions, { argumentValues ->
                            application.executeOnPooledThread {
                                val messagesText = promptTemplateService.getMcpPrompt(serverName, promptName, argumentValues)
                                runOnEdt {
                                    if (parentComponent is JTextComponent) {
                                        parentComponent.text = messagesText
                                    }
                                }
                            }
                        }).show()
                    }
                }
            } else {
                // No arguments required, get the prompt directly
                application.executeOnPooledThread {
                    // With no arguments, the prompt is fetched at once and replaces the input
                    // text.
                    val messagesText = promptTemplateService.getMcpPrompt(serverName, promptName)
                    runOnEdt {
                        if (parentComponent is JTextComponent) {
                            parentComponent.text = messagesText
                        }
                    }
                }
            }
        } else {
            log.error("Invalid MCP prompt ID format: ${template.id}. Expected format: mcp.<server>.<prompt>")
        }
    }

    override fun dispose() {
        // Cancel any active popup
        popup?.cancel()
    }

    /**
     * Update the parent component's accessibility description with the selected item's description
     */
    private fun updateParentAccessibility() {
        // Only announces when a visible popup has a selection. The first item also gets a prefix
        // saying the popup is open.
        if (parentComponent is JTextComponent && popup?.isVisible == true && list.selectedValue != null) {
            val selectedTemplate = (list.selectedValue as PromptTemplateListItemComponent).conversationPromptTemplate
            val isFirstItem = list.selectedIndex == 0
            
            parentComponent.accessibleContext.accessibleDescription = if (isFirstItem) {
                "Suggested list popup is open. /${selectedTemplate.id} - ${selectedTemplate.description}."
            } else {
                "/${selectedTemplate.id} - ${selectedTemplate.description}."
            }
        }
    }
}
