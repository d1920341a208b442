/*
 * Adds nullable shortcuts from a PSI element to its containing file's virtual file and to the
 * editor that PsiEditorUtil finds for it.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiEditorUtil

val PsiElement.virtualFile: VirtualFile?
    get() = containingFile.virtualFile

val PsiElement.editor: Editor?
    get() = PsiEditorUtil.findEditor(this)
