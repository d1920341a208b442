/*
 * Decides on each typed character in an agent file header whether to open the completion popup, so
 * model suggestions appear without explicit invocation. It takes the element just left of the
 * caret, requires it to be top level, resolves the YAML key it belongs to, and schedules the auto
 * popup only for the key "model". It returns CONTINUE on every path, so other typed handlers still
 * run.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.impl.YAMLPlainTextImpl

class AgentModelTypedHandler : TypedHandlerDelegate() {
    override fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result {
        if (!file.isAgentFileHeader(project)) return Result.CONTINUE

            // Clamped to zero so a caret at the very start of the file does not give a negative
            // offset.
            val offset = (editor.caretModel.offset - 1).coerceAtLeast(0)
            val element = file.findElementAt(offset)

            if (element == null) return Result.CONTINUE

            if (!element.isTopLevelElement()) return Result.CONTINUE

            val key = getKeyText(element, charTyped) ?: return Result.CONTINUE

            if (key == "model") {
                AutoPopupController.getInstance(project).scheduleAutoPopup(editor)
            }

        return Result.CONTINUE
    }

    private fun getKeyText(element: PsiElement?, charTyped: Char): String? {
        if (element == null) return null

        val keyValue = PsiTreeUtil.getParentOfType(element, YAMLKeyValue::class.java)
        // Inside a key-value pair the key text is used whatever character was typed.
        keyValue?.keyText?.let { return it }

        // Outside a key-value pair a key is only recognised when a colon is typed, because until
        // then the text is still a plain scalar.
        if (charTyped != ':') {
            return null
        }

        // Also searches upward from the previous sibling; trimEnd makes "model " compare equal to
        // "model".
        val plain = PsiTreeUtil.getParentOfType(element, YAMLPlainTextImpl::class.java)
            ?: PsiTreeUtil.getParentOfType(element.prevSibling, YAMLPlainTextImpl::class.java)
        return plain?.text?.trimEnd()
    }
}
