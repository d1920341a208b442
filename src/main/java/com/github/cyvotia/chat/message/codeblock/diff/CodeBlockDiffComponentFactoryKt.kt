/*
 * Hides parts of IntelliJ diff viewers by walking their Swing component tree along fixed child
 * positions and making the reached parts invisible. Each step casts to JComponent, so a viewer
 * whose layout differs fails with a ClassCastException, or with an index or NoSuchElementException
 * when a child is missing.
 */
@file:JvmName("CodeBlockDiffComponentFactoryKt")

package com.github.cyvotia.chat.message.codeblock.diff

import com.intellij.diff.FrameDiffTool
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer

import javax.swing.JComponent

// Hides the splitter and both editor headers of a side-by-side diff viewer.
internal fun clean(viewer: FrameDiffTool.DiffViewer) {
    val titlePanel = viewer.component.components[0] as JComponent
    val panel2 = (titlePanel.components.first() as JComponent)
        .components
        .first() as JComponent

    val twoSidedContentPanel = panel2.components.first() as JComponent
    // Child 0 of this panel is the divider, and children 1 and 2 are the two sides.
    val leftPanel = twoSidedContentPanel.components[1] as JComponent
    val rightPanel = twoSidedContentPanel.components[2] as JComponent
    val dividerPanel = twoSidedContentPanel.components[0]

    dividerPanel.isVisible = false
    leftPanel.getComponent(0).isVisible = false
    rightPanel.getComponent(0).isVisible = false
}

// Hides the title panel nested deep inside a unified diff viewer.
internal fun clean(viewer: UnifiedDiffViewer) {
    val titlePanel = viewer.component
        .components
        .first() as JComponent
    // Five more first-child steps below the viewer's first child lead to the panel that gets
    // hidden.
    val panel2 = ((((titlePanel.components
        .first() as JComponent)
        .components
        .first() as JComponent)
        .components
        .first() as JComponent)
        .components
        .first() as JComponent)
        .components
        .first() as JComponent

    panel2.isVisible = false
}
