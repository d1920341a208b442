package com.github.cyvotia.chat.panels

import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.Scrollable
import javax.swing.SwingConstants

/**
 * The [VerticalStackWrappingPanel] variant is essentially a panel with a vertical [GridBagLayout].
 *
 * Adds new elements vertically from the top and fills its width with them.
 * Removes elements on demand.
 *
 * Panel is scrollable; it tracks the viewport's width but not its height.
 */
class VerticalStackWrappingPanel : JPanel(), Scrollable {

  init {
    layout = GridBagLayout()
  }

  override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

  /**
   * Rows wrap to the visible width instead of scrolling sideways, while height grows freely and
   * scrolls vertically.
   */
  override fun getScrollableTracksViewportWidth(): Boolean = true

  override fun getScrollableTracksViewportHeight(): Boolean = false

  override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int = 10

  override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int = 100

  /**
   * Only ever increases, so removals leave unused rows behind; GridBagLayout gives empty rows zero
   * height.
   */
  private var currentGridY = 0

  override fun add(component: Component): Component {
    if (component is JLabel) {
      component.horizontalAlignment = SwingConstants.LEFT
      component.verticalAlignment = SwingConstants.TOP

      // Limit the label's height to its preferred height
      component.maximumSize = Dimension(Integer.MAX_VALUE, component.preferredSize.height)
    }

    // HORIZONTAL fill with weightx 1.0 stretches every row to the full panel width.
    val c = GridBagConstraints().apply {
      fill = GridBagConstraints.HORIZONTAL
      weightx = 1.0
      gridwidth = 1
      gridx = 0
      gridy = currentGridY++
    }

    add(component, c)

    return component
  }

  override fun remove(comp: Component?) {
    try {
      super.remove(comp)
    } catch (e: Exception) {
      // failures on removal are ignored
    }
  }

  fun removeComponentAndNext(component: JComponent) {
    // Snapshot taken before any removal, so index + 1 still refers to the follower of the
    // component.
    val components = components
    val index = components.indexOf(component)

    // The follower is removed first, and only when one exists.
    if (index + 1 < components.size) {
      // Also remove the component that follows
      remove(components[index + 1])
    }

    remove(component)

    invalidate()
    revalidate()
    repaint()
  }
}
