/*
 * Attaches an animation to a component and starts it at once, returning the same component for
 * chaining.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.animation.Animator
import com.github.cyvotia.ui.animation.strategy.AnimationStrategy

import javax.swing.JComponent

fun <T : JComponent> T.animate(strategy: AnimationStrategy, duration: Int): T = also {
    Animator(strategy, duration, this).start()
}
