@file:JvmName("JBColorKt")

package com.github.cyvotia.platform.utils

import java.awt.Color

/**
 * rgb packs alpha in the top byte, which is masked off. Opaque red 0xFFFF0000 gives "ff0000":
 * lowercase, no '#'.
 */
fun Color.toHexString() = String.format("%06x", this.rgb and 0xFFFFFF)

/**
 * Convert RGBA values (0-255) to hex color string
 * @param r Red value (0-255)
 * @param g Green value (0-255)
 * @param b Blue value (0-255)
 * @return Hex color string in format "#RRGGBB"
 */
fun rgbaToHex(r: Int, g: Int, b: Int): String {
    // Values are not clamped: (255, 128, 0) gives "#FF8000", but 256 would print as "100".
    return String.format("#%02X%02X%02X", r, g, b)
}
