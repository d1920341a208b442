/*
 * A callback that receives an edit session when it is locked.
 */
package com.github.cyvotia.agent.edit.session

fun interface EditLockListener {
    fun onLock(session: EditSession)
}
