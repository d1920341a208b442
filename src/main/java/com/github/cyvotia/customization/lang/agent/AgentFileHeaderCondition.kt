/*
 * Pattern condition that accepts an element only when isAgentFileHeader holds for its containing
 * file and project, for use inside PSI patterns.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

class AgentFileHeaderCondition : PatternCondition<PsiElement>("agentFileHeader") {
    override fun accepts(t: PsiElement, context: ProcessingContext?): Boolean {
        val file = t.containingFile
        val project = t.project
        return file.isAgentFileHeader(project)
    }
}
