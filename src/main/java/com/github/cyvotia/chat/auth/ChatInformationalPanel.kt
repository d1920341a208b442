/*
 * Wraps the panel built for the given PanelType and gives it an empty border of 50 pixels on top,
 * 32 on each side and 10 at the bottom.
 */
package com.github.cyvotia.chat.auth

import com.intellij.openapi.ui.DialogPanel

import javax.swing.BorderFactory

fun chatInformationalPanel(type: PanelType): DialogPanel =
    type.createPanel().apply {
        border = BorderFactory.createEmptyBorder(50, 32, 10, 32)
    }
