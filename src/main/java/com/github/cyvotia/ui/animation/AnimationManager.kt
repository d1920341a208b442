/*
 * Keeps one process-wide set of components that are being animated. Animator locks a component
 * when it starts and unlocks it when it ends, so a second animation on that component is skipped.
 */
package com.github.cyvotia.ui.animation

import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.JComponent

object AnimationManager {
    private val locks = CopyOnWriteArraySet<JComponent>()

    fun lock(component: JComponent) {
        locks += component
    }

    fun isLocked(component: JComponent): Boolean {
        return locks.contains(component)
    }

    fun unlock(component: JComponent) {
        locks -= component
    }
}
