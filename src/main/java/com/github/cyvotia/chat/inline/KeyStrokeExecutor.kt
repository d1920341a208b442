/*
 * Contract for running one Swing key stroke and reporting a Boolean result.
 */
package com.github.cyvotia.chat.inline

import javax.swing.KeyStroke

interface KeyStrokeExecutor {
    fun executeKeyStroke(keyStroke: KeyStroke): Boolean
}
