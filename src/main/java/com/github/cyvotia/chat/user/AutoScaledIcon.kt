/*
 * Wraps an image as a Swing icon that is redrawn as a rounded icon at the current IDE UI scale.
 * Every paint and size query goes through wrap, which compares the scaled base size with the
 * cached size and rebuilds the rounded icon only when the scale has changed, so painting, width
 * and height stay consistent with one another.
 */
package com.github.cyvotia.chat.user

import com.intellij.ui.RoundedIcon
import com.intellij.ui.scale.JBUIScale
import java.awt.Component
import java.awt.Graphics
import java.awt.Image
import javax.swing.Icon

class AutoScaledIcon(private val image: Image, private val baseSize: Int, private val arcRatio: Double) : Icon {
    /**
     * Holds an unscaled value only until init replaces it.
     */
    private var scaledIcon: RoundedIcon = RoundedIcon(image, 1.0)
    private var currentScaledSize = JBUIScale.scale(baseSize)

    init {
        scaleIcon()
    }

    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
        wrap {
            scaledIcon.paintIcon(c, g, x, y)
        }
    }

    override fun getIconWidth(): Int = wrap {
        scaledIcon.iconWidth
    }

    override fun getIconHeight(): Int = wrap {
        scaledIcon.iconHeight
    }

    // Rescales the icon if the UI scale changed before running the block
    private inline fun <T> wrap(block: () -> T): T {
        val newSize = JBUIScale.scale(baseSize)

        if (newSize != currentScaledSize) {
            currentScaledSize = newSize
            scaleIcon()
        }

        return block()
    }

    private fun scaleIcon() {
        val scaledImage = image.getScaledInstance(currentScaledSize, currentScaledSize, Image.SCALE_SMOOTH)
        scaledIcon = RoundedIcon(scaledImage, arcRatio)
    }
}
