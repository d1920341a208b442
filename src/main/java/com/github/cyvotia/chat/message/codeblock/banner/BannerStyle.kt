package com.github.cyvotia.chat.message.codeblock.banner

import java.awt.Color
import javax.swing.Icon

/**
 * Data class representing the style for a Banner component.
 */
data class BannerStyle(
    val icon: Icon,
    val backgroundColor: Color,
    val borderColor: Color,
)
