/*
 * Slides a component vertically from an offset back to its y position at construction, using a
 * Swing Timer with 100 ticks. The start method takes the AnimationManager lock, and each tick asks
 * the strategy how far to move. The last tick snaps the component to end and releases the lock. In
 * unit-test mode there is no timer, but the lock is still taken.
 */
package com.github.cyvotia.ui.animation

import com.github.cyvotia.ui.animation.strategy.AnimationStrategy
import com.intellij.openapi.application.ApplicationManager
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.Timer

class Animator(private val strategy: AnimationStrategy, duration: Int, private val component: JComponent) : ActionListener {
    private val start = component.location.y + strategy.translation
    private val end = component.location.y
    private val steps = 100
    private var step = 0
    /**
     * Uses integer division, so a duration of 250 gives a delay of 2.
     */
    private val delay = duration / steps

    private val timer = if (ApplicationManager.getApplication().isUnitTestMode) null else Timer(delay, this)

    fun start() {
        if (AnimationManager.isLocked(component)) return
        AnimationManager.lock(component)

        timer?.start()
    }

    fun stop() {
        timer?.stop()

        AnimationManager.unlock(component)
    }

    override fun actionPerformed(e: ActionEvent?) {
        translate(step.toFloat() / steps)
        step++

        if (step >= steps) {
            component.setLocation(component.location.x, end)
            timer?.stop()

            AnimationManager.unlock(component)
        }
    }

    private fun translate(progress: Float) {
        val y = start - strategy.position(progress)
        component.setLocation(component.location.x, y)
    }
}
