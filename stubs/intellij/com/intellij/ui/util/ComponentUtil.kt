// Stand-in for the IntelliJ Platform: size shortcuts (preferredWidth on components, width/height of insets), written from the plug-in's call sites.
package com.intellij.ui.util

import java.awt.Component
import java.awt.Dimension
import java.awt.Insets

var Component.preferredWidth: Int
    get() = preferredSize.width
    set(value) {
        preferredSize = Dimension(value, preferredSize.height)
    }

/** Horizontal extent of the insets: left + right. */
val Insets.width: Int
    get() = left + right

/** Vertical extent of the insets: top + bottom. */
val Insets.height: Int
    get() = top + bottom
