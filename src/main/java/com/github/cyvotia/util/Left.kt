/*
 * The left case of Either. Reading right throws IllegalStateException through error().
 */
package com.github.cyvotia.util

internal data class Left<L>(val value: L) : Either<L, Nothing> {
    override val left: L
        get() = value
    override val right: Nothing
        get() = error("Not a Right value")
}
