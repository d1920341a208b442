/*
 * Builds a clickable row that shows an icon beside an arbitrary component for a working-set
 * reference. The icon sits in the first column, and the supplied component fills the remaining
 * width. Entering with the mouse makes the panel opaque with a grey background, and exiting
 * reverts it. Because paintComponent draws a rounded fill only while the panel is opaque, the
 * highlight appears just on hover. A click hands the panel itself to the onClick callback.
 */
package com.github.cyvotia.agent.edit.message.workingSet

import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

class EditReferenceComponent(
    icon: Icon,
    component: java.awt.Component,
    onClick: (EditReferenceComponent) -> Unit,
) : JPanel(GridBagLayout()) {
    init {
        isOpaque = false
        // Padding of 6 px top and bottom and 5 px on each side keeps the hover fill from touching
        // the content.
        border = BorderFactory.createEmptyBorder(6, 5, 6, 5)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        val iconLabel = JLabel(icon).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
        }
        add(
            iconLabel,
            GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                gridheight = 2
                anchor = GridBagConstraints.NORTHWEST
            },
        )
        add(
            component,
            GridBagConstraints().apply {
                gridx = 1
                gridy = 0
                gridheight = 1
                anchor = GridBagConstraints.WEST
                fill = GridBagConstraints.HORIZONTAL
                // A weightx of 1.0 gives all extra horizontal space to this column, and the
                // horizontal fill stretches the component across it.
                weightx = 1.0
            },
        )
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = onClick(this@EditReferenceComponent)

            override fun mouseEntered(e: MouseEvent) {
                // Opacity and background are changed together because paintComponent fills only
                // when opaque; the panel is then passed to update.
                runOnEdt {
                    isOpaque = true
                    background = Style.Colors.multiUIGrey3
                    update(this@EditReferenceComponent)
                }
            }

            override fun mouseExited(e: MouseEvent) {
                runOnEdt {
                    isOpaque = false
                    background = null
                    update(this@EditReferenceComponent)
                }
            }
        })
    }

    override fun paintComponent(g: Graphics) {
        // When transparent, nothing is drawn and the parent shows through; the 6 by 6 arc gives
        // the hover fill rounded corners.
        if (isOpaque) {
            val graphics2D = g.create() as Graphics2D
            graphics2D.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON,
            )
            graphics2D.color = background
            graphics2D.fillRoundRect(0, 0, width, height, 6, 6)
            graphics2D.dispose()
        }
    }
} // EditReferenceComponent
