/*
 * Collects four inset values through chainable setters and turns them into UnscaledGaps for the
 * Kotlin UI DSL. Each setter changes this instance and returns it through apply, so compound
 * setters such as all just chain the single-side ones. The small, medium and large blocks run a
 * lambda against an inner Size that holds a base of 5, 10 or 20. The methods on Size adjust that
 * base and write the result into the enclosing Spacing.
 */
package com.github.cyvotia.ui

import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.JBUI

class Spacing {
    companion object {
        /**
         * These getters call JBUI.scale again on every read, so they follow the current scale
         * factor.
         */
        val SMALL get() = JBUI.scale(5)
        val MEDIUM get() = JBUI.scale(10)
        val LARGE get() = JBUI.scale(20)
    }

    var top: Int = 0
    var bottom: Int = 0
    var left: Int = 0
    var right: Int = 0

    fun top(size: Int) = apply { this.top = size }
    fun bottom(size: Int) = apply { this.bottom = size }
    fun topAndBottom(size: Int): Spacing = top(size).bottom(size)

    fun left(size: Int) = apply { this.left = size }
    fun right(size: Int) = apply { this.right = size }
    fun leftAndRight(size: Int) = left(size).right(size)

    fun topAndLeft(size: Int) = top(size).left(size)
    fun topAndLeftAndBottom(size: Int) = topAndLeft(size).bottom(size)

    fun all(size: Int) = topAndBottom(size).leftAndRight(size)

    /**
     * Returns Unit, so it ends a chain. With no lambda it sets all four sides to 5.
     */
    fun small(init: Size.() -> Unit = { this.all() }) {
        init(Size(5))
    }

    fun medium(init: Size.() -> Unit = { this.all() }) {
        init(Size(10))
    }

    fun large(init: Size.() -> Unit = { this.all() }) {
        init(Size(20))
    }

    /**
     * Arguments go in the order top, left, bottom, right, which differs from the order the fields
     * are declared in.
     */
    fun toUnscaledGaps(): UnscaledGaps = UnscaledGaps(top, left, bottom, right)

    inner class Size(private val size: Int) {
        // Example: small { top(add = 3) } sets top to 8. The add and sub values only shift the
        // base for this one call.
        fun all(add: Int = 0, sub: Int = 0) = this@Spacing.all(size + add - sub)

        fun top(add: Int = 0, sub: Int = 0) = this@Spacing.top(size + add - sub)
        fun bottom(add: Int = 0, sub: Int = 0) = this@Spacing.bottom(size + add - sub)
        fun topAndBottom(add: Int = 0, sub: Int = 0) = this@Spacing.topAndBottom(size + add - sub)

        fun left(add: Int = 0, sub: Int = 0) = this@Spacing.left(size + add - sub)
        fun right(add: Int = 0, sub: Int = 0) = this@Spacing.right(size + add - sub)
        fun leftAndRight(add: Int = 0, sub: Int = 0) = this@Spacing.leftAndRight(size + add - sub)

        fun topAndLeft(add: Int = 0, sub: Int = 0) = this@Spacing.topAndLeft(size + add - sub)
        fun topAndLeftAndBottom(add: Int = 0, sub: Int = 0) = this@Spacing.topAndLeftAndBottom(size + add - sub)
    }
}
