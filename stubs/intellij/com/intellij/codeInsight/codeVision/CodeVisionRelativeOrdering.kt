// Stand-in for the IntelliJ Platform: the order of a code vision provider among others, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision

sealed class CodeVisionRelativeOrdering {
    object CodeVisionRelativeOrderingFirst : CodeVisionRelativeOrdering()
    object CodeVisionRelativeOrderingLast : CodeVisionRelativeOrdering()
    class CodeVisionRelativeOrderingBefore(val id: String) : CodeVisionRelativeOrdering()
    class CodeVisionRelativeOrderingAfter(val id: String) : CodeVisionRelativeOrdering()
}
