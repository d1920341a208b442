/*
 * Callback run on every unlock call, even if the session was not locked.
 */
package com.github.cyvotia.agent.edit.session

fun interface EditUnlockListener {
    fun onUnlock(session: EditSession)
}
