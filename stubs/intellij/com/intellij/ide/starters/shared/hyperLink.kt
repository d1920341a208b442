// Stand-in for the IntelliJ Platform: a Kotlin UI DSL row item that opens a URL in the browser, written from the plug-in's call sites.
package com.intellij.ide.starters.shared

import com.intellij.ide.BrowserUtil
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel

/** A link label showing [title]; clicking it hands [url] to [BrowserUtil.browse]. */
fun Row.hyperLink(title: String, url: String = title): Cell<JLabel> {
    val label = JLabel("<html><a href=\"\">${title.replace("<", "&lt;")}</a></html>")
    label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    label.toolTipText = url
    label.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
            BrowserUtil.browse(url)
        }
    })
    return cell(label)
}
