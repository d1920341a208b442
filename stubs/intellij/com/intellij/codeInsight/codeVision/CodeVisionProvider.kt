// Stand-in for the IntelliJ Platform: computes code vision lenses for an editor, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

interface CodeVisionProvider<T> {
    val id: String

    val name: String
        get() = id

    /** Providers of one group are switched on and off together in the settings. */
    val groupId: String
        get() = id

    val relativeOrderings: List<CodeVisionRelativeOrdering>
        get() = emptyList()

    val defaultAnchor: CodeVisionAnchorKind
        get() = CodeVisionAnchorKind.Default

    /** Runs on the EDT before [computeCodeVision]; its result is passed on as `uiData`. */
    fun precomputeOnUiThread(editor: Editor): T

    /** Runs off the EDT. */
    fun computeCodeVision(editor: Editor, uiData: T): CodeVisionState

    /** Prepares the editor of the settings preview. */
    fun preparePreview(editor: Editor, file: PsiFile) {}

    companion object {
        @JvmField
        val EP_NAME: ExtensionPointName<CodeVisionProvider<*>> = ExtensionPointName.create("com.intellij.codeInsight.codeVisionProvider")
    }
}
