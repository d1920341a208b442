// Stand-in for the IntelliJ Platform: Kotlin PSI helpers (elementType), written from the plug-in's call sites.
@file:JvmName("PsiTreeUtilKt")

package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

/** The element's node type; plain PSI here has no syntax nodes, so this is null for it. */
val PsiElement.elementType: IElementType?
    get() = node?.elementType
