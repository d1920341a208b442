/*
 * A value holding either a left or a right side.
 */
package com.github.cyvotia.util

sealed interface Either<out L, out R> {
    val left: L
    val right: R
}
