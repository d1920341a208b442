/*
 * Single-method callback that receives a ChatSession; as a fun interface it can be given as a
 * lambda.
 */
package com.github.cyvotia.chat.session

fun interface ChatUnlockListener {
    fun onUnlock(session: ChatSession)
}
