// Stand-in for the IntelliJ Platform: helpers for inlay hints and code vision, written from the plug-in's call sites.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.codeVision.CodeVisionState
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable

object InlayHintsUtils {
    /** Computes code vision inside a read action. */
    @JvmStatic
    fun computeCodeVisionUnderReadAction(computable: () -> CodeVisionState): CodeVisionState {
        val application = ApplicationManager.getApplication() ?: return computable()
        return application.runReadAction(Computable { computable() })
    }
}
