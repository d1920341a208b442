/*
 * The right case of Either. Reading left throws IllegalStateException through error().
 */
package com.github.cyvotia.util

internal data class Right<R>(val value: R) : Either<Nothing, R> {
    override val left: Nothing
        get() = error("Not a Left value")
    override val right: R
        get() = value
}
