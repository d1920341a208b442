package com.github.cyvotia.ui.component

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.panel

/**
 * Builds a Kotlin UI DSL panel; the same builder is offered as Panel.panelBuilder and as a
 * top-level function.
 */
fun panelBuilder(init: com.intellij.ui.dsl.builder.Panel.() -> Unit): DialogPanel = panel(init)

object Panel {
    fun panelBuilder(init: com.intellij.ui.dsl.builder.Panel.() -> Unit): DialogPanel = panel(init)
}
