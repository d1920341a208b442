/*
 * Shows code vision lenses for YAML front matter injected into Markdown files, leaving the lenses
 * themselves to subclasses. computeCodeVision first checks plugin availability, the project and
 * isApplicable. It then walks the PSI under a read action, collects the YAML injected into each
 * front matter header, and passes each top-level key/value pair to
 * generateLensesForTopLevelKeyPair. One lens list is shared across all headers and returned as the
 * Ready state.
 */
package com.github.cyvotia.customization.lang

import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering
import com.intellij.codeInsight.codeVision.CodeVisionState
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.elementType
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.concurrency.annotations.RequiresEdt
import org.intellij.plugins.markdown.lang.MarkdownElementTypes
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLKeyValue

abstract class CustomizationCodeVisionProvider : CodeVisionProvider<Unit> {
  /**
   * No ordering against other providers is declared, and lenses sit above their element by
   * default.
   */
  override val relativeOrderings: List<CodeVisionRelativeOrdering> get() = emptyList()
  override val defaultAnchor: CodeVisionAnchorKind get() = CodeVisionAnchorKind.Top
  /**
   * With nothing computed on the UI thread, the data passed to computeCodeVision is just Unit.
   */
  @RequiresEdt
  override fun precomputeOnUiThread(editor: Editor) {
    // No-op: all computation is moved to the background.
  }

  /**
   * Checked before any PSI work; false produces an empty state.
   */
  abstract fun isApplicable(editor: Editor): Boolean

  /**
   * Implementations should generate all necessary lenses for the given top-level YAML key/value pair.
   */
  abstract fun generateLensesForTopLevelKeyPair(
    key: String,
    pair: YAMLKeyValue,
    offset: Int,
    lenses: MutableList<Pair<TextRange, CodeVisionEntry>>)

  @RequiresBackgroundThread
  override fun computeCodeVision(editor: Editor, uiData: Unit): CodeVisionState {
    // The front matter and YAML element types matched below come from these plugins, so without
    // them nothing is computed.
    if (!areDependenciesReady) return CodeVisionState.READY_EMPTY
    val project = editor.project ?: return CodeVisionState.READY_EMPTY
    if (!isApplicable(editor)) return CodeVisionState.READY_EMPTY

    val document = editor.document
    // The traversal runs under the read action this helper sets up, so PSI can be read from the
    // background thread.
    return InlayHintsUtils.computeCodeVisionUnderReadAction {
      // Subclasses append to this list for every front matter block in the file.
      val lenses = mutableListOf<Pair<TextRange, CodeVisionEntry>>()
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document)
        ?: return@computeCodeVisionUnderReadAction CodeVisionState.READY_EMPTY
      val traverser = SyntaxTraverser.psiTraverser(psiFile)
      // Pre-order traversal reaches every element, so front matter headers are found at any depth.
      for (element in traverser.preOrderDfsTraversal()) {
        // Only look at YAML injected into markdown front matter headers
        if (element.elementType != MarkdownElementTypes.FRONT_MATTER_HEADER) continue
        // A null result means the header has no injection and is skipped.
        val injected = InjectedLanguageManager.getInstance(project).getInjectedPsiFiles(element) ?: continue
        injected.forEach { (yamlElement, range) ->
          if (yamlElement.language == YAMLLanguage.INSTANCE) {
            // The start of the injected range is passed as the offset, so subclasses can relate
            // YAML positions to the injection's place in the file.
            computeCodeVisionForYAML(yamlElement, range.startOffset, lenses)
          }
        }
      }
      // An empty list still yields Ready rather than an empty state.
      CodeVisionState.Ready(lenses)
    }
  }

  /**
   * Generic YAML/CodeVision traversal. Subclasses only implement [generateLensesForTopLevelKeyPair].
   */
  private fun computeCodeVisionForYAML(root: PsiElement, offset: Int, lenses: MutableList<Pair<TextRange, CodeVisionEntry>>) {
    visitTopLevelKeyPairs(root) { key, pair ->
      generateLensesForTopLevelKeyPair(key, pair, offset, lenses)
    }
  }

  /** Visit all DOCUMENT/MAPPING key-value pairs and pass them to the visitor. */
  private fun visitTopLevelKeyPairs(root: PsiElement, visitor: (String, YAMLKeyValue) -> Unit) {
    // Only the path DOCUMENT, then MAPPING, then KEY_VALUE_PAIR is followed, so in "tools: [a]"
    // only "tools" is visited and nested keys never are.
    root.children.forEach { child ->
      if (child.elementType != YAMLElementTypes.DOCUMENT) return@forEach
      for (documentChild in child.children) {
        if (documentChild.elementType != YAMLElementTypes.MAPPING) continue
        for (mappingChild in documentChild.children) {
          if (mappingChild.elementType != YAMLElementTypes.KEY_VALUE_PAIR) continue
          // The cast relies on KEY_VALUE_PAIR elements being YAMLKeyValue instances.
          val kv = mappingChild as YAMLKeyValue
          // Duplicate keys are each passed to the visitor, once per occurrence.
          val keyName = kv.keyText
          visitor(keyName, kv)
        }
      }
    }
  }
}
