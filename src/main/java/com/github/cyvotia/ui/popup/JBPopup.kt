/*
 * Adds an extension that shows a popup directly above a component, or just below it when there is
 * too little room above. A listener, registered before show, changes only the vertical position,
 * once the popup's size is known.
 */
package com.github.cyvotia.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint

import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle

import javax.swing.JComponent

fun JBPopup.showAbove(component: JComponent) {
    // The component's top-left corner is the initial show point, and its screen y is the reference
    // for both placements.
    val northWest = RelativePoint(component, Point())
    this.addListener(object : JBPopupListener {
        override fun beforeShown(event: LightweightWindowEvent) {
            val popup = event.asPopup()
            val componentScreenY = northWest.screenPoint.y
            val popupHeight = popup.size.height

            // Uses the default screen's bounds, not necessarily the screen the component is drawn on
            val defaultConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
            val defaultScreenBounds: Rectangle = defaultConfig.bounds
            val screenY = defaultScreenBounds.y
            // Example: component top at screen y 300, screen top at 0. A popup of height 200 fits
            // and is moved to y 100. A popup of height 400 does not fit and goes to y 300 plus the
            // component height.
            val willFitAbove = (componentScreenY - screenY) >= popupHeight
            val location = if (willFitAbove) {
                val location = Point(popup.locationOnScreen)
                location.y = componentScreenY - popupHeight
                location
            } else {
                val location = Point(popup.locationOnScreen)
                location.y = componentScreenY + component.height
                location
            }
            popup.setLocation(location)

        }
    })
    show(northWest)
}
