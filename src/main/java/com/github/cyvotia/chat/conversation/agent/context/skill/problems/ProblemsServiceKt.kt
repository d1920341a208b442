/*
 * Builds the default ProblemsService as an anonymous object; the skill's default argument
 * ProblemsService() calls this function, since the interface has no constructor. getActiveDocument
 * reads the project's current editor and its file, then converts each editor problem's start and
 * end offsets into line and column positions. Any missing step returns null rather than a partial
 * document.
 */
@file:JvmName("ProblemsServiceKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.problems
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.intellij.openapi.editor.Editor

fun ProblemsService(): ProblemsService {
    return object : ProblemsService {
        /**
         * Get the active document (file) information with its problems.
         *
         * @return Returns the active document with its problems, or null if there is none.
         */
        override fun getActiveDocument(): ActiveDocument? {
            val editor = project.currentEditor ?: return null
            val file = editor.file ?: return null
            // A document with no problems also yields null, so callers of this implementation
            // never receive an empty problem list.
            val problems = getActiveDocumentProblems(editor) ?: return null

            return ActiveDocument(
                fileUri = file.uri,
                problems = problems
            )
        }

        private fun getActiveDocumentProblems(editor: Editor): List<ActiveDocumentProblem>? {
            return if (editor.problems.isEmpty()) {
                null
            } else {
                // The return null inside the inline map lambda leaves the whole function, so one
                // unconvertible offset drops every problem.
                editor.problems.map { problem ->
                    ActiveDocumentProblem(
                        description = problem.description,
                        range = ActiveDocumentRange(
                            start = offsetToActiveDocumentPosition(editor, problem.startOffset)
                                ?: return null,
                            end = offsetToActiveDocumentPosition(editor, problem.endOffset)
                                ?: return null
                        )
                    )
                }
            }
        }

        private fun offsetToActiveDocumentPosition(editor: Editor, offset: Int): ActiveDocumentPosition? {
            return runOnEdtAndWait {
                val logicalPosition = editor.offsetToLogicalPosition(offset)
                ActiveDocumentPosition(logicalPosition.line, logicalPosition.column)
            }
        }
    }
}
