/*
 * Collects an optional icon, header and link and turns them into a FeatureTooltip backed by a
 * GotItTooltip. Each setter returns the builder so calls can be chained. Every call to build
 * returns a new object, and that object creates its GotItTooltip from whatever settings the
 * builder holds at that moment. Errors while attaching the link or showing the tooltip are
 * swallowed, so a bad URL only leaves the tooltip without a link.
 */
package com.github.cyvotia.github.feature

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.GotItTooltip
import java.awt.Component
import java.awt.Point
import java.net.URI
import javax.swing.Icon
import javax.swing.JComponent

/**
 * As a data class, equals and copy cover only id and text; icon, header and link are neither
 * compared nor copied.
 */
data class FeatureTooltipBuilder(
    private val id: String,
    private val text: String
) : FeatureTooltipDsl {

    private var icon: Icon? = null
    private var header: String? = null
    private var link: Link? = null

    override fun icon(value: Icon): FeatureTooltipBuilder {
        this.icon = value
        return this
    }

    override fun header(value: String): FeatureTooltipBuilder {
        this.header = value
        return this
    }

    override fun link(text: String, url: String): FeatureTooltipBuilder {
        this.link = Link(text, url)
        return this
    }

    fun build(): FeatureTooltip = object : FeatureTooltip {

        private val tooltip = GotItTooltip(this@FeatureTooltipBuilder.id, this@FeatureTooltipBuilder.text).also { tooltip ->
            icon?.let(tooltip::withIcon)
            header?.let(tooltip::withHeader)
            link?.let { link ->
                try {
                    // URI.create throws on malformed syntax and toURL throws on a relative URI;
                    // either way the tooltip is built without a link.
                    tooltip.withBrowserLink(link.text, URI.create(link.url).toURL())
                } catch (_: Throwable) {
                    // Errors are ignored
                }
            }
        }

        // Taken from the GotItTooltip so that reset works on the same id the tooltip was created
        // with.
        override val id: String = tooltip.id

        override fun show(
            component: JComponent,
            position: Balloon.Position,
            pointProvider: (Component, Balloon) -> Point
        ) {
            try {
                // The position is stored on the shared GotItTooltip before each show, so whichever
                // call comes last decides it.
                tooltip.position = position
                tooltip.show(component, pointProvider)
            } catch (_: Throwable) {
                // Errors are ignored
            }
        }

    }

}
