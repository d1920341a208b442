// Stand-in for the IntelliJ Platform: the result of computing code vision for an editor, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision

import com.intellij.openapi.util.TextRange

sealed class CodeVisionState {
    object NotReady : CodeVisionState()

    class Ready(val result: List<Pair<TextRange, CodeVisionEntry>>) : CodeVisionState()

    companion object {
        @JvmField
        val READY_EMPTY: CodeVisionState = Ready(emptyList())
    }
}
