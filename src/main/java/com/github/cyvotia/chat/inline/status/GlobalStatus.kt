/*
 * Holds three atomic flags. Each setter recomputes isOk as all three ANDed together and remembers
 * the previous isOk, so hasChanged tells whether the latest recomputation flipped it.
 */
package com.github.cyvotia.chat.inline.status

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Model class to store the global status of the service
 */
internal class GlobalStatus {
    private val _isAuthOk = AtomicBoolean(false)
    var isAuthOk: Boolean
        get() = _isAuthOk.get()
        set(value) {
            _isAuthOk.set(value)
            updateStatus()
        }

    /**
     * Starts true, so until it is set, only auth and preconditions decide isOk.
     */
    private val _isFeatureFlagged = AtomicBoolean(true)
    var isFeatureFlagged: Boolean
        get() = _isFeatureFlagged.get()
        set(value) {
            _isFeatureFlagged.set(value)
            updateStatus()
        }

    private val _arePreconditionsMet = AtomicBoolean(false)
    var arePreconditionsMet: Boolean
        get() = _arePreconditionsMet.get()
        set(value) {
            _arePreconditionsMet.set(value)
            updateStatus()
        }

    private val previousIsOk = AtomicBoolean(false)
    private val _isOk = AtomicBoolean(false)
    val isOk: Boolean
        get() = _isOk.get()
    private fun setOk(value: Boolean) {
        previousIsOk.set(isOk)
        _isOk.set(value)
    }

    /**
     * Reflects only the most recent updateStatus. A later setter call that leaves isOk unchanged
     * makes this false again.
     */
    val hasChanged: Boolean get() = previousIsOk.get() != isOk

    private fun updateStatus() = synchronized(this) {
        setOk(isAuthOk && isFeatureFlagged && arePreconditionsMet)
    }
}
