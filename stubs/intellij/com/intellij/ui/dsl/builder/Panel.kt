// Stand-in for the IntelliJ Platform: Panel and panel {}, the Kotlin UI DSL entry point that builds a Swing layout of rows (top to bottom) of cells (left to right), written from the plug-in's call sites.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import javax.swing.JLabel

interface Panel {
    fun row(label: String? = null, init: Row.() -> Unit): Row

    fun row(label: JLabel?, init: Row.() -> Unit): Row

    /** A nested panel taking a whole row. */
    fun panel(init: Panel.() -> Unit): Panel

    /** Rows indented to the right. */
    fun indent(init: Panel.() -> Unit): Row

    // A nested panel is also a cell of its parent row:

    fun align(align: Align): Panel

    fun resizableColumn(): Panel

    fun customize(customGaps: UnscaledGaps): Panel

    fun enabled(isEnabled: Boolean): Panel

    fun visible(isVisible: Boolean): Panel
}

/** Builds the panel: runs [init] to collect rows and cells, then lays them out as a Swing layout. */
fun panel(init: Panel.() -> Unit): DialogPanel {
    val dialogPanel = DialogPanel()
    val context = DslContext(dialogPanel)
    val impl = PanelImpl(context, dialogPanel)
    impl.init()
    impl.build()
    context.applyWidthGroups()
    return dialogPanel
}
