package com.github.cyvotia.chat.window

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A content-area panel that shows exactly one named content slot at a time.
 *
 * By default, content is directly replaced when content is switched.
 * If you want another behavior, please extend this class and override [beforeShowContent].
 *
 * Named content slots are identified by string keys from [CopilotChatContentNames].
 */
open class CopilotChatSessionPanel(contents: Map<String, JComponent> = emptyMap()) : JPanel(BorderLayout()) {

    /**
     * replaceContents swaps this map without touching the displayed child, so it may differ from
     * contents[currentContentName] until showContent runs.
     */
    var contents: Map<String, JComponent> = contents
        private set

    /**
     * Null only when the panel starts with an empty map, and showContent never sets it back to
     * null.
     */
    var currentContentName: String? = null
        private set

    init {
        isOpaque = false
        // Listed names win first, then any key, so a map holding only "X" shows "X".
        val defaultContentName = CopilotChatContentNames.getAllContentNames().firstOrNull { contents.containsKey(it) }
            ?: contents.keys.firstOrNull()
        if (defaultContentName != null) {
            currentContentName = defaultContentName
            contents[defaultContentName]?.let { add(it, BorderLayout.CENTER) }
        }
    }

    /**
     * Replaces all contents at once.
     * The caller is responsible for calling [showContent] afterwards if needed.
     */
    fun replaceContents(newContents: Map<String, JComponent>) {
        this.contents = newContents
    }

    /**
     * Shows the named content slot.
     *
     * If [beforeShowContent] returns false, calls [onReject] instead.
     */
    fun showContent(contentName: String, onReject: (() -> Unit)? = null) {
        // Unknown names are ignored, with no switch and no onReject call.
        val component = contents[contentName] ?: return

        val prevContentName = this.currentContentName
        // With no previous slot, the beforeShowContent veto is skipped.
        if (prevContentName != null && !beforeShowContent(prevContentName, contentName)) {
            onReject?.invoke()
            return
        }

        // Clearing first keeps exactly one child in CENTER.
        removeAll()
        this.currentContentName = contentName
        add(component, BorderLayout.CENTER)
        // Refresh the UI before revalidate so the layout measures with the current scale.
        updateUIScaleForComponent(component)
        revalidate()
        repaint()
    }

    /**
     * Manually updates UI scale when contents are added/updated and switched to.
     */
    private fun updateUIScaleForComponent(component: JComponent) {
        // JComponents maintain an internal cache in `uiStyle` property.
        // NOTE: Even if ComponentUI changes for a JComponent (such as applying UIContentScale), the component will not proactively update the internal cache. Explicit updateUI() call is required.
        component.updateUI()

        // For panels and other containers, propagate the same logic recursively to their child components.
        for (i in 0..<component.componentCount) {
            val child = component.getComponent(i)
            if (child is JComponent) {
                updateUIScaleForComponent(child)
            }
        }
    }

    /**
     * Called by [showContent] just before switching the visible content.
     *
     * @param prevContentName   the currently visible content name
     * @param contentName       the content name about to be displayed
     * @return true to allow the switch; false to block it
     */
    protected open fun beforeShowContent(prevContentName: String, contentName: String): Boolean = true

}
