// Stand-in for the IntelliJ Platform: the editor of an injected fragment: its host editor, with the caret offset counted from the fragment's start, written from the plug-in's call sites.
package com.intellij.injected.editor

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor

class EditorWindow(val delegate: Editor, private val fragmentStart: Int) : Editor by delegate {
    override fun getCaretModel(): CaretModel = object : CaretModel by delegate.caretModel {
        override fun getOffset(): Int = delegate.caretModel.offset - fragmentStart
    }
}
