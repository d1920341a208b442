/*
 * Drives the "@agent" suggestion popup for a text field. Each document change goes to updateState
 * with the caret position worked out from the event. updateState asks the input processor whether
 * the text is an agent mention, filters the service's agents by the typed name, and shows a
 * RemoteAgentList above the field. The list, the last result set and the popup are shared, so the
 * highlight and select methods act on whichever list was built last. Choosing an item rewrites the
 * leading mention and closes the popup.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.RemoteAgents
import com.github.cyvotia.chat.input.PopupController
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.ui.popup.showAbove
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.Dimension
import javax.swing.event.DocumentEvent
import javax.swing.text.JTextComponent

internal data class AgentPopupController(
    private val parentComponent: JTextComponent,
    private val remoteAgentService: RemoteAgentService,
    private val remoteAgentInputProcessor: RemoteAgentInputProcessor,
    private val onSelected: (item: RemoteAgentListItem) -> Unit
) : PopupController<RemoteAgentListItem> {
    /**
     * A getter, so each call re-reads the service and filtering sees its current agents.
     */
    private val remoteAgents get() = remoteAgentService.remoteAgents

    /**
     * Starts with every agent and is replaced whenever a new result set is shown.
     */
    private var remoteAgentsList = toRemoteAgentList(remoteAgents)
    /**
     * The last result set shown. It lets updateState skip rebuilding, and it is reset whenever the
     * popup closes because there is no mention or the match is exact.
     */
    private var previousResults = RemoteAgents()
    private var popup: JBPopup? = null

    init {
        parentComponent.whenTextChanged { event ->
            updateState(parentComponent.text, getCaretPositionAfterChange(event))
        }
    }

    /**
     * popup?.cancel() does nothing before the first popup exists, so this can be called at any
     * time.
     */
    override fun close() = runOnEdt {
        popup?.cancel()
    }

    override fun isPopupEnabled(): Boolean = popup?.isVisible == true && popup?.isDisposed == false

    override fun highlightPrevious() {
        // Wraps to the last item from index 0, or from -1 when nothing is selected. With 3 items,
        // index 0 becomes 2.
        remoteAgentsList.selectedIndex =
            if (remoteAgentsList.selectedIndex > 0) remoteAgentsList.selectedIndex - 1 else remoteAgentsList.itemsCount - 1
    }

    override fun highlightNext() {
        // Wraps to the first item from the last one. With 3 items, index 2 becomes 0.
        remoteAgentsList.selectedIndex =
            if (remoteAgentsList.selectedIndex < remoteAgentsList.itemsCount - 1) remoteAgentsList.selectedIndex + 1 else 0
    }

    override fun select(item: RemoteAgentListItem?) {
        // A null argument means keyboard selection, so the highlighted value is used instead.
        val selectedItem = item ?: remoteAgentsList.selectedValue
        if (selectedItem != null) {
            val agentInput = selectedItem.inputText
            // The regex is anchored at the start, so only a leading mention is replaced. Setting
            // the text fires the document listener, and updateState runs again.
            parentComponent.text = agentInputRegex.replaceFirst(parentComponent.text, agentInput)
            // The replacement sits at the start of the text, so its length is the offset just
            // after it. With "@ab rest" and a 5-character inputText, the caret goes to 5.
            parentComponent.caretPosition = agentInput.length
        }

        // Runs even when nothing was selected, so select always dismisses the popup.
        close()
    }

    private fun updateState(text: String, caretPosition: Int) {
        // Returns early while the field is not on screen, because the popup is anchored to it.
        if (!parentComponent.isShowing) {
            return
        }

        val (isInputForAgent, agentName) = remoteAgentInputProcessor.process(text, caretPosition)
        if (!isInputForAgent) {
            close()
            previousResults = RemoteAgents()
            return
        }

        val results = filter(remoteAgents, agentName)
        // A single match whose slug equals the name exactly, such as typed "docs" with only "docs"
        // left, means the mention is complete. The filter ignores case but this check does not.
        if (results.size == 1 && results.first().slug == agentName) {
            close()
            previousResults = RemoteAgents()
            return
        }

        // An unchanged result set keeps the open popup and its current highlight.
        if (results == previousResults) {
            return
        }

        previousResults = results
        close()

        // An empty result set is still stored, so repeated empty results return early at the check
        // above.
        if (results.isEmpty()) {
            return
        }

        // toRemoteAgentList selects index 0, so a new popup always opens with its first item
        // highlighted.
        remoteAgentsList = toRemoteAgentList(results)

        runOnEdt {
            // The popup is given the field's width as its minimum width and is shown above the
            // field.
            popup = JBPopupFactory.getInstance()
                .createComponentPopupBuilder(remoteAgentsList, null)
                .setMinSize(Dimension(parentComponent.width, 0))
                .createPopup()
                .also { it.showAbove(parentComponent) }
        }
    }

    private fun getCaretPositionAfterChange(event: DocumentEvent): Int = when (event.type) {
        // An insertion leaves the caret after the inserted text: 2 characters inserted at offset 5
        // give 7.
        DocumentEvent.EventType.INSERT -> event.offset + event.length
        // A removal leaves the caret at the removal offset. maxOf keeps the result at 0 or above.
        DocumentEvent.EventType.REMOVE -> maxOf(event.offset, 0)
        // A change of attributes only (a token restyled) leaves the caret where it is.
        else -> parentComponent.caretPosition
    }

    // Slug matches come before description matches, prefix matches before substring matches
    private fun filter(agents: List<RemoteAgent>, input: String?): List<RemoteAgent> {
        if (input == null) {
            // A null name means there is nothing to filter by, so every agent is offered.
            return agents
        }

        // All four tests ignore case. union keeps first-insertion order, so an agent that matches
        // several tests appears once, at its earliest place. With input "do", slug "docs" comes
        // before slug "pseudo".
        val startedWithSlug = agents.filter { agent -> agent.slug.startsWith(input, true) }.toSet()
        val containsSlug = agents.filter { agent -> agent.slug.contains(input, true) }.toSet()
        val startedWithDescription =
            agents.filter { agent -> agent.description.startsWith(input, true) }.toSet()
        val containsDescription = agents.filter { agent -> agent.description.contains(input, true) }.toSet()
        return startedWithSlug
            .union(containsSlug)
            .union(startedWithDescription)
            .union(containsDescription)
            .toList()
    }

    /**
     * List clicks go through select with the clicked item.
     */
    private fun toRemoteAgentList(agents: List<RemoteAgent>) = RemoteAgentList(
        remoteAgents = agents,
        onClick = { select(it) },
        parentComponent = parentComponent
    ).apply {
        selectedIndex = 0
    }

    companion object {
        private val agentInputRegex = "^@\\S*\\s?".toRegex()
    }
}
