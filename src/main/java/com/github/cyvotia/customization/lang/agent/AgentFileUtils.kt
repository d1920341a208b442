/*
 * Helpers that recognize agent files by name and find their YAML part injected inside the Markdown
 * host.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import org.intellij.plugins.markdown.lang.MarkdownLanguage
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLMapping

const val AGENT_FILE_EXTENSION = ".agent.md"

/**
 * True only for a YAML PSI file whose virtual file name ends with .agent.md and whose top-level
 * file, found through the injection manager, is Markdown.
 */
fun PsiFile.isAgentFileHeader(project: Project): Boolean {
  val file = this.virtualFile ?: return false
  if (!file.isAgentFile()) return false
  if (this.language != YAMLLanguage.INSTANCE) return false
  val topLevelFile = InjectedLanguageManager.getInstance(project).getTopLevelFile(this) ?: return false
  return topLevelFile.language == MarkdownLanguage.INSTANCE
}

/**
 * The suffix check ignores case, so "Review.AGENT.MD" counts.
 */
fun VirtualFile.isAgentFile() = this.name.endsWith(AGENT_FILE_EXTENSION, ignoreCase = true)

/**
 * The strict search skips this element itself. The result is true only when the nearest enclosing
 * mapping sits directly under a YAML document, as root keys do.
 */
fun PsiElement.isTopLevelElement(): Boolean {
  val mapping = PsiTreeUtil.getParentOfType(this, YAMLMapping::class.java, true) ?: return false
  val document = mapping.parent ?: return false
  return document.elementType == YAMLElementTypes.DOCUMENT
}
