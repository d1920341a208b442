package com.github.cyvotia.github.feature

import com.github.cyvotia.CopilotBundleEx
import com.intellij.openapi.ui.popup.Balloon
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

interface FeatureTooltip {

    /**
     * GotItTooltip uses this key to remember whether the tooltip was already shown.
     */
    val id: String

    fun show(
        component: JComponent,
        position: Balloon.Position = Balloon.Position.below,
        pointProvider: (Component, Balloon) -> Point
    )

    companion object {

        // Created once and shared by every caller.
        val inlineDiffableResponse: FeatureTooltip = FeatureTooltip(
            "inline.diffable.response",
            CopilotBundleEx.Chat.Tooltip.inlineDiffableResponseText,
        )

    }

}
