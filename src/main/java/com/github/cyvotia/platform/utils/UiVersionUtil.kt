/*
 * Detects at run time whether the platform's new UI is enabled and chooses between two code paths.
 * The init block looks up NewUI.isEnabled once by reflection. isNewUIEnabled treats any lookup or
 * call failure as false, and forUi runs exactly one lambda.
 */
package com.github.cyvotia.platform.utils

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import java.lang.reflect.Method

object UiVersionUtil {
    private val log = GitHubLogger(UiVersionUtil::class.java)
    var method: Method? = null

    init {
        try {
            // for detecting `Experimental UI` present in platform or not
            val newUIClass = Class.forName("com.intellij.ui.NewUI")
            this.method = newUIClass.getMethod("isEnabled")
        } catch (_: Exception) {
            log.debug("New UI is not present in platform")
        }
    }

    fun isNewUIEnabled(): Boolean {
        try {
            this.method?.let {
                // A null receiver calls isEnabled as a static method. A non-Boolean result throws
                // ClassCastException, which is caught and returns false.
                return it.invoke(null) as Boolean
            }
        } catch (_: Exception) {
            return false
        }
        return false
    }

    fun forUi(old: () -> Unit, new: () -> Unit) {
        if (isNewUIEnabled()) {
            return new()
        } else {
            return old()
        }
    }
}
