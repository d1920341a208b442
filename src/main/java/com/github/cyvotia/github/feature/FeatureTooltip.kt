/*
 * Defines feature tooltips backed by IntelliJ's GotItTooltip, plus shortcuts for showing them. The
 * FeatureTooltip factory adds the "github.copilot." prefix to the id, sets the default chat header
 * and then runs the caller's block, so a header set in the block replaces the default. Every show
 * overload ends in the interface's show with a balloon position and a point provider, which can be
 * a fixed point, x/y offsets or one of GotItTooltip's edge anchors. reset removes the stored state
 * so the tooltip can show again.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.CopilotBundleEx
import com.intellij.openapi.ui.popup.Balloon
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import com.intellij.ide.util.PropertiesComponent
import com.intellij.ui.GotItTooltip

interface FeatureTooltip {

    val id: String

    fun show(
        component: JComponent,
        position: Balloon.Position = Balloon.Position.below,
        pointProvider: (Component, Balloon) -> Point
    )

    companion object {

        // Built once when the companion is loaded; its id becomes
        // "github.copilot.inline.diffable.response".
        val inlineDiffableResponse: FeatureTooltip = FeatureTooltip(
            "inline.diffable.response",
            CopilotBundleEx.Chat.Tooltip.inlineDiffableResponseText,
        )

    }

}

fun FeatureTooltip.show(component: JComponent, position: Balloon.Position = Balloon.Position.below, point: Point) =
    show(component, position) { _, _ -> point }

fun FeatureTooltip.show(component: JComponent, position: Balloon.Position = Balloon.Position.below, xOffset: Int = 0, yOffset: Int = 0) =
    show(component, position, Point(xOffset, yOffset))

fun FeatureTooltip.showAbove(component: JComponent, pointProvider: (Component, Balloon) -> Point = GotItTooltip.TOP_MIDDLE) =
    show(component, Balloon.Position.above, pointProvider)

fun FeatureTooltip.showBelow(component: JComponent, pointProvider: (Component, Balloon) -> Point = GotItTooltip.BOTTOM_MIDDLE) =
    show(component, Balloon.Position.below, pointProvider)

fun FeatureTooltip.showLeft(component: JComponent, pointProvider: (Component, Balloon) -> Point = GotItTooltip.LEFT_MIDDLE) =
    show(component, Balloon.Position.atLeft, pointProvider)

fun FeatureTooltip.showRight(component: JComponent, pointProvider: (Component, Balloon) -> Point = GotItTooltip.RIGHT_MIDDLE) =
    show(component, Balloon.Position.atRight, pointProvider)

// Clears the stored "got it" state so the tooltip can be shown again
fun FeatureTooltip.reset() {
    // For tooltips made by the factory, id already carries the "github.copilot." prefix.
    PropertiesComponent.getInstance().unsetValue("got.it.tooltip.$id")
}

fun FeatureTooltip(id: String, text: String, init: FeatureTooltipDsl.() -> Unit = {}): FeatureTooltip {
    val builder = FeatureTooltipBuilder("github.copilot.$id", text)
    // Set before init runs so that the caller's block can override the header.
    builder.header(CopilotBundleEx.Chat.Tooltip.header)
    builder.init()
    return builder.build()
}
