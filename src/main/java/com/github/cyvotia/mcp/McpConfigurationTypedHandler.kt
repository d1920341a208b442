/*
 * When '{', '$' or '"' is typed in a file named mcp.json, this schedules the completion popup so
 * the placeholder can appear unprompted. It still returns the superclass result unchanged.
 */
package com.github.cyvotia.mcp

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class McpConfigurationTypedHandler: TypedHandlerDelegate() {
    override fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result {
        // 只在 mcp.json 文件中触发自动补全
        when (charTyped) {
            '{', '$', '"' -> {
                if (file.name == "mcp.json") {
                    AutoPopupController.getInstance(project).scheduleAutoPopup(editor)
                }
            }
        }
        return super.checkAutoPopup(charTyped, project, editor, file)
    }
}
