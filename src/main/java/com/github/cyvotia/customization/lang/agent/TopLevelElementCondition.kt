/*
 * Pattern condition that accepts an element only when its isTopLevelElement extension returns
 * true.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

class TopLevelElementCondition : PatternCondition<PsiElement>("topLevelElement") {
    override fun accepts(t: PsiElement, context: ProcessingContext?): Boolean {
        return t.isTopLevelElement()
    }
}
