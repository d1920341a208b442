/*
 * Quadratic ease-out: at progress 0.5 the factor is 0.5, which gives 0.75 × translation, so 75 of
 * 100.
 */
package com.github.cyvotia.ui.animation.strategy

class EaseOut(override val translation: Int) : AnimationStrategy() {
    override fun position(progress: Float): Int {
        val factor = 1.0f - progress
        return ((1.0f - factor * factor) * translation).toInt()
    }
}
