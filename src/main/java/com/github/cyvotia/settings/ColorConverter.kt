/*
 * Converts a Color to and from hex text for XML-serialized settings. Text that fails to parse
 * becomes null instead of raising an exception.
 */
package com.github.cyvotia.settings

import com.intellij.ui.ColorUtil
import com.intellij.util.xmlb.Converter

import java.awt.Color

/**
 * Converter for [Color]; unparsable values are read as null.
 */
class ColorConverter : Converter<Color>() {
    override fun fromString(value: String): Color? {
        return try {
            ColorUtil.fromHex(value)
        } catch (ignored: Exception) {
            null
        }
    }

    override fun toString(value: Color): String? {
        return ColorUtil.toHtmlColor(value)
    }
}
