/*
 * Tracks whether a project has pending changes and whether an update is running. The two flags are
 * atomic, so concurrent callers can share one instance.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import java.util.concurrent.atomic.AtomicBoolean

internal class ProjectStatus(hasChanges: Boolean = false, updateInProgress: Boolean = false) {
    private val _hasChanges = AtomicBoolean(hasChanges)
    private val _updateInProgress = AtomicBoolean(updateInProgress)

    var hasChanges: Boolean
        get() = _hasChanges.get()
        set(value) {
            _hasChanges.set(value)
        }

    var updateInProgress: Boolean
        get() = _updateInProgress.get()
        set(value) {
            _updateInProgress.set(value)
        }

    fun update(block: () -> Unit) {
        // compareAndSet lets only one caller in. hasChanges is cleared before block runs, so
        // changes flagged during the update trigger a later update. The finally releases the flag
        // even if block throws.
        if (hasChanges && _updateInProgress.compareAndSet(false, true)) {
            hasChanges = false
            try {
                block()
            } finally {
                updateInProgress = false
            }
        }
    }
}
