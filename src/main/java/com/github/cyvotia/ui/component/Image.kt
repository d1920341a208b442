/*
 * Resizes BufferedImages with bicubic, quality-oriented rendering and wraps them as ImageIcons,
 * with square-size shortcuts.
 */
package com.github.cyvotia.ui.component

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.BufferedImage.TYPE_INT_ARGB
import javax.swing.ImageIcon

fun BufferedImage.scale(width: Int, height: Int): BufferedImage {
    // A matching size returns the receiver itself rather than a copy, so callers must not assume a
    // fresh image.
    if (this.width == width && this.height == height) return this
    val image = BufferedImage(width, height, TYPE_INT_ARGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // The whole source is stretched to the target box, so aspect ratio is not kept, e.g. 100×50
    // scaled to 32 becomes 32×32.
    g.drawImage(this, 0, 0, width, height, null)
    g.dispose()
    return image
}

fun BufferedImage.scale(size: Int) = this.scale(size, size)

fun BufferedImage.toIcon(): ImageIcon {
    return ImageIcon(this)
}

fun BufferedImage.toScaledIcon(width: Int, height: Int): ImageIcon {
    return this.scale(width, height).toIcon()
}

fun BufferedImage.toScaledIcon(size: Int) = this.toScaledIcon(size, size)
