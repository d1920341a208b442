/*
 * A search field panel that debounces typing. Every document change restarts a single-shot Swing
 * timer and shows a spinner. When the timer fires, the field's current text goes to the listener
 * set by setListener. The bar never hides the spinner itself, so callers call setLoading(false)
 * once results are ready. setupListNavigation makes focusing the field clear a result list's
 * selection, and updateAccessibleText puts the result count in the field's accessible description.
 */
package com.github.cyvotia.context.utils

import com.github.cyvotia.agent.edit.workingSet.SearchUtils
import com.intellij.icons.AllIcons
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * A reusable search bar component that provides text field search functionality with debouncing.
 */
class SearchBar(
    private val placeholder: String = "Search...",
    private val debounceMs: Int = 100
) {

    val panel: JPanel
    val searchField: JBTextField
    /**
     * Only the latest timer is kept, so a new keystroke can stop the pending one.
     */
    private var debounceTimer: Timer? = null
    private val loadingIcon: JLabel
    private var isLoading = false
    /**
     * Null until setListener is called; edits made before that still start the timer and show the
     * spinner, but nothing is notified.
     */
    private var listener: ((String) -> Unit)? = null

    init {
        this.panel = JPanel(BorderLayout())
        this.loadingIcon = JLabel(AnimatedIcon.Default())
        this.searchField = JBTextField()

        this.searchField.emptyText.text = placeholder
        this.searchField.putClientProperty("JTextField.Search.Gap", 0)
        this.searchField.putClientProperty("JTextField.Search.Icon", AllIcons.Actions.Search)
        // No border and no opacity let the field blend into the panel, which draws its own search
        // icon on the left.
        this.searchField.border = null
        this.searchField.isOpaque = false

        val searchIconPanel = JPanel(BorderLayout())
        searchIconPanel.preferredSize = Dimension(28, 28)
        searchIconPanel.isOpaque = false
        val searchIconLabel = JLabel(AllIcons.Actions.Search)
        searchIconPanel.add(searchIconLabel, BorderLayout.CENTER)

        // Create loading indicator panel (same size as search icon)
        val loadingIconPanel = JPanel(BorderLayout())
        // This panel keeps its 28x28 size even while the label inside is hidden, so toggling the
        // spinner does not resize the text field.
        loadingIconPanel.preferredSize = Dimension(28, 28)
        loadingIconPanel.isOpaque = false
        loadingIconPanel.add(this.loadingIcon, BorderLayout.CENTER)
        this.loadingIcon.isVisible = false // Hidden by default

        this.panel.add(searchIconPanel, BorderLayout.WEST)
        this.panel.add(this.searchField, BorderLayout.CENTER)
        this.panel.add(loadingIconPanel, BorderLayout.EAST)
        this.panel.isOpaque = false

        // Add document listener with debouncing
        this.searchField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) {
                debouncedSearch()
            }

            override fun removeUpdate(e: DocumentEvent) {
                debouncedSearch()
            }

            override fun changedUpdate(e: DocumentEvent) {
                debouncedSearch()
            }
        })
    }

    fun setListener(newListener: (String) -> Unit) {
        listener = newListener
    }

    private fun debouncedSearch() {
        debounceTimer?.stop()
        setLoading(true) // Show loading spinner
        // The text is read when the timer fires, not at the keystroke: with 100 ms, typing "a"
        // then "b" 50 ms apart stops the first timer and delivers only "ab", 100 ms after the "b".
        debounceTimer = Timer(debounceMs) {
            listener?.invoke(searchField.text)
        }.apply {
            isRepeats = false
            start()
        }
    }

    fun setLoading(loading: Boolean) {
        // The guard skips revalidate and repaint when nothing changed, since every keystroke calls
        // setLoading(true).
        if (this.isLoading != loading) {
            this.isLoading = loading
            this.loadingIcon.isVisible = loading
            this.panel.revalidate()
            this.panel.repaint()
        }
    }

    /**
     * Each call adds another focus listener, so calling it twice with different lists clears both
     * on focus.
     */
    fun setupListNavigation(targetList: JBList<*>): JTextField {
        // Set up focus listener to clear selection when search field gains focus
        this.searchField.addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) {
                targetList.clearSelection()
                targetList.repaint()
            }
        })

        return this.searchField
    }

    fun requestFocus() {
        // Deferred to the event queue so focus is requested after the current event finishes;
        // selecting all lets the next typing replace the previous query.
        SwingUtilities.invokeLater {
            searchField.requestFocusInWindow()
            searchField.selectAll()
        }
    }

    fun updateAccessibleText(resultCount: Int) {
        val accessibleText = SearchUtils.formatResultCountText(resultCount)
        searchField.accessibleContext.accessibleDescription = accessibleText
    }
}
