/*
 * Builds the working-set file picker. The panel stacks three rows in one grid column: a header
 * with an "Add all open files" link-style button and a close button, an optional search box, and a
 * scrollable results list. Each edit in the search box sends the query to the controller, and new
 * hits come back in through setSearchResults. A single key adapter is attached to the text field,
 * both buttons and the results list, so Enter and the arrow keys act the same wherever focus sits.
 * Enter either adds all open files through the controller or hands the selected rows to
 * onSelection.
 */
package com.github.cyvotia.agent.edit.workingSet

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.services.FileSearchResult
import com.github.cyvotia.ui.component.onTextChange
import com.intellij.icons.AllIcons
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.ScrollPaneConstants

/**
 * showInputField decides whether the search row is added at all. onSelection is given to the
 * results list and is also called directly when Enter commits a selection.
 */
class WorkingSetPopupComponent(
                private val controller: WorkingSetPopupController,
                showInputField: Boolean = true,
                onSelection: (List<VirtualFile>) -> Unit
) :
                JPanel(GridBagLayout()) {
        /**
         * This must be declared before the two buttons, because their apply blocks attach it
         * during construction. It reads addAllFilesButton and searchResults only when a key
         * arrives, by which time both exist.
         */
        private val keyAdapter: KeyAdapter =
                        object : KeyAdapter() {
                                override fun keyPressed(e: KeyEvent) {
                                        when (e.keyCode) {
                                                // Enter on the add-all button only adds open files.
                                                // From any other component, Enter commits the list's
                                                // current selection. If nothing is selected, Enter
                                                // does nothing here.
                                                KeyEvent.VK_ENTER -> {
                                                        if (e.component == addAllFilesButton) {
                                                                controller.addAllOpenFiles()
                                                                return
                                                        }
                                                        // This check ignores which component has focus, so
                                                        // Enter typed in the search field commits rows
                                                        // already selected in the list.
                                                        if (searchResults.selectedIndices
                                                                        .isNotEmpty()
                                                        ) {
                                                                val files = searchResults.selectedFiles()
                                                                onSelection.invoke(files)
                                                                return
                                                        }
                                                }
                                                // Focus moves into the list before the selection
                                                // changes, so arrow keys pressed in the search field
                                                // start walking the results. The flag is true only
                                                // when Shift alone is held; for example, Shift+Ctrl
                                                // gives false.
                                                KeyEvent.VK_UP -> {
                                                        searchResults.requestFocusInWindow()
                                                        searchResults.selectPrevious(
                                                                        e.modifiersEx ==
                                                                                        KeyEvent.SHIFT_DOWN_MASK
                                                        )
                                                }
                                                KeyEvent.VK_DOWN -> {
                                                        searchResults.requestFocusInWindow()
                                                        searchResults.selectNext(
                                                                        e.modifiersEx ==
                                                                                        KeyEvent.SHIFT_DOWN_MASK
                                                        )
                                                }
                                        }
                                }
                        }
        val textField = JBTextField()
        /**
         * Holds the search icon and the text field inside a line border. It is added to the layout
         * only when showInputField is true.
         */
        val searchInput = JPanel(BorderLayout())
        /**
         * This list also receives onSelection, so choices can reach the caller from the list
         * itself as well as from the Enter handling above.
         */
        private val searchResults =
                        WorkingSetPopupSearchResultsComponent(
                                        onSelection = onSelection
                        )

        private val headerPanel = JPanel()
        /**
         * Drawn like a link, with no fill and no border. A click and Enter both end in
         * controller.addAllOpenFiles.
         */
        private val addAllFilesButton =
                        JButton("Add all open files").apply {
                                isFocusable = true
                                isOpaque = false
                                isBorderPainted = false
                                isContentAreaFilled = false
                                foreground = JBColor.BLUE
                                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                                addActionListener { controller.addAllOpenFiles() }
                                addKeyListener(keyAdapter)
                                // Border painting is off by default, so this blue outline, shown
                                // only while the button has focus, is the only visible keyboard
                                // focus cue.
                                addFocusListener(
                                                object : FocusListener {
                                                        override fun focusGained(e: FocusEvent?) {
                                                                isBorderPainted = true
                                                                border =
                                                                                BorderFactory.createLineBorder(
                                                                                                JBColor.BLUE
                                                                                )
                                                        }

                                                        override fun focusLost(e: FocusEvent?) {
                                                                isBorderPainted = false
                                                                border = null
                                                        }
                                                }
                                )
                        }
        /**
         * An icon-only button styled like the add-all button. A click asks the controller to close
         * the popup, and the same focus outline marks it during keyboard navigation.
         */
        private val closeButton =
                        JButton(AllIcons.Actions.Close).apply {
                                isFocusable = true
                                isOpaque = false
                                isBorderPainted = false
                                isContentAreaFilled = false
                                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                                addActionListener { controller.closePopup() }
                                addKeyListener(keyAdapter)
                                toolTipText = "Close"
                                addFocusListener(
                                                object : FocusListener {
                                                        override fun focusGained(e: FocusEvent?) {
                                                                isBorderPainted = true
                                                                border =
                                                                                BorderFactory.createLineBorder(
                                                                                                JBColor.BLUE
                                                                                )
                                                        }

                                                        override fun focusLost(e: FocusEvent?) {
                                                                isBorderPainted = false
                                                                border = null
                                                        }
                                                }
                                )
                        }

        init {
                headerPanel.layout = BorderLayout()
                headerPanel.add(addAllFilesButton, BorderLayout.WEST)
                headerPanel.add(closeButton, BorderLayout.EAST)

                // Every edit pushes the field's current text to the controller. Results arrive
                // separately, through setSearchResults.
                textField.onTextChange { controller.setSearchQuery(text) }
                textField.apply {
                        isOpaque = false
                        // Placeholder text shown only while the field is empty.
                        emptyText.text = "Search"
                        addKeyListener(keyAdapter)
                }
                searchInput.apply {
                        val searchIcon = JLabel(CopilotIcons.Search)
                        searchIcon.border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
                        add(searchIcon, BorderLayout.WEST)
                        add(textField, BorderLayout.CENTER)
                        isOpaque = false
                        border = BorderFactory.createLineBorder(JBColor.border())
                }
                // Adds 10 px of space above and below the whole panel. The header's insets add 10
                // px on the left, right and bottom of that row.
                border = BorderFactory.createEmptyBorder(10, 0, 10, 0)
                // Rows are fixed by gridy: 0 is the header, 1 is the search box and 2 is the
                // results. All three fill the width with weightx 1.0.
                add(
                                headerPanel,
                                GridBagConstraints().apply {
                                        fill = GridBagConstraints.HORIZONTAL
                                        weightx = 1.0
                                        gridx = 0
                                        gridy = 0
                                        insets = Insets(0, 10, 10, 10)
                                }
                )
                // When the input is hidden, row 1 stays empty and GridBagLayout leaves no gap for
                // it, so the results sit directly under the header.
                if (showInputField) {
                        add(
                                        searchInput,
                                        GridBagConstraints().apply {
                                                fill = GridBagConstraints.HORIZONTAL
                                                weightx = 1.0
                                                gridx = 0
                                                gridy = 1
                                        }
                        )
                }
                // Only this row has weighty 1.0, so it takes all extra vertical space. The
                // horizontal scrollbar is disabled, so wide rows cannot be scrolled sideways.
                add(
                                JScrollPane(searchResults).apply {
                                        this.border = BorderFactory.createEmptyBorder(0,10,0,10)
                                        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                                },
                                GridBagConstraints().apply {
                                        fill = GridBagConstraints.BOTH
                                        weightx = 1.0
                                        weighty = 1.0
                                        gridx = 0
                                        gridy = 2
                                }
                )
                // Add key listener to search results to handle enter key press
                searchResults.addKeyListener(keyAdapter)

                // Tab stays inside the popup. The cycle is text field, add-all, close, results,
                // then back to the text field, or to add-all when the input is hidden. The list
                // is skipped when it has no entries, so focus never lands on an empty list.
                this.isFocusCycleRoot = true
                // Only getComponentAfter is overridden. Shift+Tab still uses
                // LayoutFocusTraversalPolicy's own getComponentBefore, so backward order follows
                // the layout rather than this cycle.
                this.focusTraversalPolicy =
                                object : LayoutFocusTraversalPolicy() {
                                        override fun getComponentAfter(
                                                        aContainer: Container?,
                                                        aComponent: Component?
                                        ): Component {
                                                return when (aComponent) {
                                                        textField -> addAllFilesButton
                                                        addAllFilesButton -> closeButton
                                                        // The list is skipped when it has no entries. For
                                                        // example, with zero results and the input shown,
                                                        // Tab goes from close straight to the text field.
                                                        closeButton ->
                                                                        if (searchResults.model.size >
                                                                                        0
                                                                        )
                                                                                        searchResults
                                                                        else if (showInputField) textField
                                                                        else addAllFilesButton
                                                        searchResults ->
                                                                        if (showInputField) textField
                                                                        else addAllFilesButton
                                                        else -> {
                                                                // Any other component, such as the search icon
                                                                // label, falls back to layout order.
                                                                super.getComponentAfter(
                                                                                aContainer,
                                                                                aComponent
                                                                )
                                                        }
                                                }
                                        }
                                }
        }
        /**
         * Replaces the list contents and sets the result-count text as the text field's accessible
         * description, so screen readers announce the new count. Each call pulls focus back to the
         * text field, even if the user had moved into the list. Revalidate and repaint make the
         * panel lay out and draw the new rows.
         */
        fun setSearchResults(results: List<FileSearchResult>) {
                searchResults.setResults(results)
                val text = SearchUtils.formatResultCountText(results.size)
                textField.requestFocusInWindow()
                textField.accessibleContext.accessibleName = "Search input"
                textField.accessibleContext.accessibleDescription = text
                revalidate()
                repaint()
        }
}
