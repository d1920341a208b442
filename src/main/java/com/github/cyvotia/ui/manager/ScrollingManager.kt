/*
 * Scrolls the wrapped scroll pane to its bottom by setting the vertical bar's value later on the
 * UI thread.
 */
package com.github.cyvotia.ui.manager

import com.intellij.openapi.application.ApplicationManager
import javax.swing.JScrollPane

open class ScrollingManager(private val scrollPane: JScrollPane) {
    fun scrollToBottom() {
        ApplicationManager.getApplication().invokeLater {
            // Uses the bar's pixel height, not its visible amount: with maximum 1000 and height
            // 300, the value becomes 700.
            scrollPane.verticalScrollBar.value = 
                scrollPane.verticalScrollBar.maximum - scrollPane.verticalScrollBar.height
        }
    }
}
