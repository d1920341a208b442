package com.github.cyvotia.ui.component

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Font

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import javax.swing.border.Border

import kotlin.reflect.KClass

/**
 * Each size setter keeps the current value of a dimension that is not passed, so
 * minimumSize(200) changes only the width. The receiver is returned for chaining.
 */
fun <T : JComponent> T.minimumSize(width: Int = minimumSize.width, height: Int = minimumSize.height): T =
    apply { minimumSize = Dimension(width, height) }

fun <T : JComponent> T.maximumSize(width: Int = maximumSize.width, height: Int = maximumSize.height): T =
    apply { maximumSize = Dimension(width, height) }

fun <T : JComponent> T.preferredSize(width: Int = preferredSize.width, height: Int = preferredSize.height): T =
    apply { preferredSize = Dimension(width, height) }

fun <T : JComponent> T.font(font: Font): T = apply { this.font = font }

fun <T : JComponent> T.border(border: Border?): T = apply { this.border = border }

fun <T : JComponent> T.opaque(isOpaque: Boolean): T = apply { this.isOpaque = isOpaque }

/**
 * The same as component.opaque(isOpaque), in plain call form.
 */
@JvmName("opaqueOf")
fun <T : JComponent> opaque(component: T, isOpaque: Boolean): T = component.opaque(isOpaque)

/**
 * Lays the component out again and repaints it, after children or sizes changed.
 */
fun <T : JComponent> T.update(): T = apply {
    revalidate()
    repaint()
}

@JvmName("updateOf")
fun <T : JComponent> update(component: T): T = component.update()

fun <T : JScrollPane> T.horizontalScrollBarAsNeeded(): T =
    apply { horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED }

fun <T : JScrollPane> T.verticalScrollBarAsNeeded(): T =
    apply { verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED }

/**
 * Runs action on every descendant of this container, depth first; the container itself is not
 * included.
 */
fun Container.inAllChildren(action: (Component) -> Unit) {
    for (child in components) {
        action(child)
        if (child is Container) child.inAllChildren(action)
    }
}

@JvmName("inAllChildrenOf")
fun inAllChildren(container: Container, action: (Component) -> Unit) = container.inAllChildren(action)

/**
 * The nearest enclosing component of the given class, or null; the component itself is not
 * checked.
 */
fun <T : Any> Component.findAncestor(kClass: KClass<T>): T? {
    var parent: Container? = this.parent
    while (parent != null) {
        if (kClass.isInstance(parent)) {
            @Suppress("UNCHECKED_CAST")
            return parent as T
        }
        parent = parent.parent
    }
    return null
}

/**
 * The first component of type T in this component's tree, this component included, searched
 * breadth first; null when there is none.
 */
inline fun <reified T : Any> Component.findComponent(): T? {
    val queue = ArrayDeque<Component>()
    queue.add(this)
    while (queue.isNotEmpty()) {
        val current = queue.removeFirst()
        if (current is T) return current
        if (current is Container) queue.addAll(current.components)
    }
    return null
}
