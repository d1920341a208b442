// Stand-in for the IntelliJ Platform: Kotlin offsets of PSI elements, written from the plug-in's call sites.
@file:JvmName("SuggestedRefactoringUtilKt")

package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int
    get() = textRange.startOffset

val PsiElement.endOffset: Int
    get() = textRange.endOffset
