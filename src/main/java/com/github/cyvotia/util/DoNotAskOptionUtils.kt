/*
 * Adapts a getter and setter lambda pair to the platform's do-not-ask checkbox, storing the
 * inverse of the shown flag as the suppressed value; cancelling never saves the choice.
 */
package com.github.cyvotia.util

import com.intellij.openapi.ui.DoNotAskOption

class DoNotAskOptionUtils(
    private val getSuppressed: () -> Boolean,
    private val setSuppressed: (Boolean) -> Unit
) : DoNotAskOption {
    override fun isToBeShown(): Boolean = !getSuppressed()
    override fun setToBeShown(value: Boolean, exitCode: Int) {
        setSuppressed(!value)
    }
    override fun canBeHidden(): Boolean = true
    override fun shouldSaveOptionsOnCancel(): Boolean = false
    override fun getDoNotShowMessage(): String = "Do not ask again"
}
