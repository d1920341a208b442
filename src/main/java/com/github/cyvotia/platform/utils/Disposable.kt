/*
 * Shorthands over Disposer: dispose now, or run a block on disposal.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

fun Disposable.safelyDispose() {
    Disposer.dispose(this)
}

fun Disposable.whenDisposed(block: () -> Unit) {
    Disposer.register(this, block)
}
