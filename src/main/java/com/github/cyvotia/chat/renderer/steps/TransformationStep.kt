/*
 * One-method step that maps a value to one of the same type, so steps can be chained.
 */
package com.github.cyvotia.chat.renderer.steps

interface TransformationStep<T> {
    fun transform(original: T): T
}
