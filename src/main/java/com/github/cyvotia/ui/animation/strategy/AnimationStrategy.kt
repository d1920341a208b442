/*
 * Base for easing curves, which map progress from 0 to 1 onto pixels of translation covered.
 */
package com.github.cyvotia.ui.animation.strategy

abstract class AnimationStrategy(open val translation: Int = 0) {
    abstract fun position(progress: Float) : Int
}
