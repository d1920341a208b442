/*
 * Builds a clickable reference chip: an icon on the left and one text label beside it, with a
 * rounded highlight while the mouse is over it. Subclasses pass the icon and text to the
 * constructor, call initialize() from their own init block to add the labels and the mouse
 * listener, and implement mouseClicked. Hover state lives only in isOpaque and background: the
 * listener sets both on the EDT, and paintComponent reads them to decide whether to draw the
 * highlight.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update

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

abstract class AbstractReferenceComponent(private val icon: Icon, private val text: String) :
    JPanel(GridBagLayout()) {

    protected abstract fun mouseClicked(e: MouseEvent)

    /**
     * Call this once from the subclass init block; each call adds another icon, label and mouse
     * listener.
     */
    protected fun initialize() {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(6, 5, 6, 5)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        add(JLabel(icon).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
        }, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            // The icon spans rows 0 and 1 and anchors north-west, so it stays at the top-left
            // instead of centring when the chip is taller than the label.
            gridheight = 2
            anchor = GridBagConstraints.NORTHWEST
        })

        add(JLabel(text), GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            gridheight = 1
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            // Only the text column takes extra width, so the icon keeps its preferred size and the
            // label stretches across the rest of the row.
            weightx = 1.0
        })

        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                this@AbstractReferenceComponent.mouseClicked(e)
            }

            override fun mouseEntered(e: MouseEvent?) {
                runOnEdt {
                    isOpaque = true
                    background = Style.Colors.multiUIGrey3
                    update(this@AbstractReferenceComponent)
                }
            }

            override fun mouseExited(e: MouseEvent?) {
                runOnEdt {
                    isOpaque = false
                    background = null
                    update(this@AbstractReferenceComponent)
                }
            }
        })
    }

    /**
     * super is not called, so no square background is filled; the chip shows either the rounded
     * fill below or nothing, and the parent shows through.
     */
    override fun paintComponent(g: Graphics) {
        if (isOpaque) {
            // Drawing on a copy keeps the antialiasing hint and colour out of the caller's
            // Graphics; dispose releases that copy.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = background
            g2.fillRoundRect(0, 0, width, height, 6, 6)
            g2.dispose()
        }
    }
}
