/*
 * Scaling and rasterising helpers for Swing icons.
 */
package com.github.cyvotia.ui.component

import com.intellij.openapi.util.ScalableIcon
import java.awt.image.BufferedImage
import java.awt.image.BufferedImage.TYPE_INT_ARGB
import javax.swing.Icon

/**
 * Unchecked cast; non-scalable icons throw ClassCastException.
 */
val Icon.asScalableIcon get() = this as ScalableIcon

fun Icon.scaleToWidth(width: Float): Icon {
    // The truncated width is compared, so 16.7 on a 16-wide icon returns it unchanged; otherwise
    // the factor is width/iconWidth, e.g. 32/16 = 2.
    return if (width.toInt() == iconWidth) this else asScalableIcon.scale(width / iconWidth)
}

fun Icon.scaleToWidth(width: Int) = scaleToWidth(width.toFloat())

fun Icon.toBufferedImage(): BufferedImage {
    val image = BufferedImage(iconWidth, iconHeight, TYPE_INT_ARGB)
    image.createGraphics()?.let { g ->
        paintIcon(null, g, 0, 0)
        g.dispose()
    }
    return image
}
