/*
 * Selects one of two diff modes, inline or built-in.
 */
package com.github.cyvotia.diff

enum class DiffMode {
    INLINE,
    BUILT_IN
}
