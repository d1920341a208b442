/*
 * Replaces a label's icon, then calls update before returning the label.
 */
package com.github.cyvotia.ui.component

import javax.swing.Icon
import javax.swing.JLabel

fun JLabel.updateIcon(icon: Icon): JLabel {
    this.icon = icon
    update()
    return this
}
