package com.github.cyvotia.chat.panels

import java.awt.CardLayout
import java.awt.Dimension
import javax.swing.JPanel

/**
 * A [JPanel] using a [CardLayout] whose preferred size is defined by subclasses.
 *
 * Showing a card revalidates the panel, so that ancestors re-layout as well, and repaints it.
 */
abstract class ResizableCardLayoutPanel : JPanel() {
  /**
   * Kept as a field because show() needs the CardLayout itself, not the LayoutManager type that
   * `layout` returns.
   */
  private val cardLayout = CardLayout()

  init {
    layout = cardLayout
  }

  /**
   * Subclasses decide the size; by default CardLayout reports the size of its largest card.
   */
  override abstract fun getPreferredSize(): Dimension

  /**
   * Call to show the card with the given name as set when adding the card.
   */
  fun showCard(name: String) {
    cardLayout.show(this, name)

    // Makes parent containers validate/re-layout their sub components
    revalidate()

    // Requests a repaint of the panel
    repaint()
  }
}
