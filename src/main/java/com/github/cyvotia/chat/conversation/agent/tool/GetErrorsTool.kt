/*
 * Reports compile and lint problems for a list of absolute file paths as an agent tool, returning
 * a text report for the language model. handleInvocation validates the input, then, inside one
 * read action, resolves each path to a virtual file, a PSI file and a document, and asks
 * getHighlightInfos for the highlights the daemon has recorded. Those highlights are narrowed to
 * ERROR and WARNING, turned into one-based line ranges with the source lines quoted, and wrapped
 * in errors and compileError tags. A problem with a single file becomes a note in the report,
 * while bad input or a missing project returns an error result.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.util.ApplicationUtil
import com.github.cyvotia.util.CodeFenceUtil
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.nio.file.Paths

/**
 * Tool for getting compile and lint errors in code files
 */
object GetErrorsTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "get_errors"

    /**
     * Built once on first access; the schema requires a filePaths array of strings, which
     * handleInvocation reads by that same key.
     */
    override val toolDefinition by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "Get any compile or lint errors in a code file. If the user mentions errors or problems in a file, they may be referring to these. Use the tool to see the same errors that the user is seeing. Also use this tool after editing a file to validate the change.",
            inputSchema =
                mapOf(
                    "type" to "object",
                    "properties" to
                        mapOf(
                            "filePaths" to
                                mapOf(
                                    "type" to "array",
                                    "items" to
                                        mapOf(
                                            "type" to "string",
                                        ),
                                    "description" to "Array of absolute file paths to check for errors",
                                ),
                        ),
                    "required" to listOf("filePaths"),
                ),
        )
    }

    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult {
        val input = request.input ?: return LanguageModelToolResult.error("Error: Missing input")

        try {
            // Parse input
            val filePaths = input.getAsJsonArray("filePaths")?.map { it.asString }

            // A missing key gives null here, while a non-array value or a non-string element
            // throws instead and ends up in the outer catch.
            if (filePaths.isNullOrEmpty()) {
                return LanguageModelToolResult.error("Error: Missing or empty filePaths parameter")
            }
            // Every path is checked before any file is touched, so one relative path rejects the
            // whole request.
            for (filePath in filePaths) {
                if (!FileUtil.isAbsolute(filePath)) {
                    return LanguageModelToolResult.error("Error: filePaths must all be absolute path, but get `$filePath`")
                }
            }

            // PSI and document lookups below use whichever project ApplicationUtil returns, not
            // anything taken from the request.
            val project = ApplicationUtil.findCurrentProject() ?: return LanguageModelToolResult.error("Error: No open project found")

            // Highlights and documents are read under a read action
            return runReadAction {
                // This inner catch turns a failure inside the read action into an error result,
                // which becomes the lambda's value and so what runReadAction returns.
                try {
                    val results = StringBuilder()
                    // Counts only the ERROR and WARNING entries written out; the final choice
                    // between the full report and the fixed message rests on it.
                    var totalErrorsFound = 0

                    // Process each file path
                    for (filePath in filePaths) {
                        val nioPath = java.nio.file.Paths.get(filePath)
                        // Finds an existing file by its NIO path; a path with no virtual file gets
                        // a note, and the loop moves on to the next path.
                        val virtualFile = com.intellij.openapi.vfs.VirtualFileManager.getInstance().findFileByNioPath(nioPath)

                        if (virtualFile == null) {
                            results.append("File not found: $filePath\n\n")
                            continue
                        }

                        val psiFile = PsiManager.getInstance(project).findFile(virtualFile)

                        if (psiFile == null) {
                            results.append("Cannot analyze file: $filePath\n\n")
                            continue
                        }

                        // The document supplies the offset-to-line mapping and the snippet text
                        // below, so a file without one cannot be reported on.
                        val document = PsiDocumentManager.getInstance(project).getDocument(psiFile)

                        if (document == null) {
                            results.append("Cannot analyze file: $filePath\n\n")
                            continue
                        }

                        val highlightInfos = getHighlightInfos(project, psiFile, document)

                        // Process the results for this file
                        if (highlightInfos.isEmpty()) {
                            results.append("No errors found in: $filePath\n\n")
                            continue
                        }

                        // The block is opened before filtering, so a file whose highlights are all
                        // weak warnings still gets an empty errors block.
                        results.append("<errors path=\"${virtualFile.path}\">\n")
                        for (highlightInfo in highlightInfos) {
                            // Highlights without a description have no message to report and are
                            // skipped.
                            if (highlightInfo.description == null) continue

                            // Only include error and warning severity issues
                            if (highlightInfo.severity == HighlightSeverity.ERROR ||
                                highlightInfo.severity == HighlightSeverity.WARNING
                            ) {
                                // Offsets map to zero-based line indexes, shifted here to
                                // one-based; for example, a highlight from line index 4 to line
                                // index 6 gives line=5 and endLine=7.
                                val line = document.getLineNumber(highlightInfo.startOffset) + 1
                                val endLine = document.getLineNumber(highlightInfo.endOffset) + 1
                                var errorCode: String? = null

                                // Get the code snippet if available
                                if (highlightInfo.startOffset < highlightInfo.endOffset) {
                                    try {
                                        errorCode =
                                            document
                                                .getText(
                                                    TextRange(
                                                        document.getLineStartOffset(line - 1),
                                                        document.getLineEndOffset(endLine - 1),
                                                    ),
                                                ).trim()
                                    } catch (e: Exception) {
                                    }
                                }

                                // A blank or failed snippet drops the "This code" preamble but
                                // keeps the compileError entry.
                                if (!errorCode.isNullOrEmpty()) {
                                    results.append("This code\n")
                                    results.append(CodeFenceUtil.wrapWithCodeFence(errorCode))
                                    results.append("\n")
                                    results.append("has the problem reported:\n")
                                }

                                results.append("<compileError severity=\"${highlightInfo.severity}\" line=\"$line\" endLine=\"$endLine\">\n")
                                results.append(highlightInfo.description + "\n")
                                results.append("</compileError>\n")
                                results.append("\n")

                                totalErrorsFound++
                            }
                        }
                        results.append("</errors>\n\n")
                    }

                    // When nothing qualifying was found, every per-file note such as "File not
                    // found" is discarded, and only this fixed message is returned.
                    if (totalErrorsFound == 0) {
                        LanguageModelToolResult.success("No errors found.")
                    } else {
                        LanguageModelToolResult.success(results.toString())
                    }
                } catch (e: Exception) {
                    LanguageModelToolResult.error("Error getting errors: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Catches failures from input parsing and project lookup, which run outside the read
            // action.
            return LanguageModelToolResult.error("Error getting errors: ${e.message}")
        }
    }

    /**
     * Collects the daemon's recorded highlights for the whole document, from offset 0 to
     * textLength, at or above WEAK_WARNING, without further filtering.
     */
    private fun getHighlightInfos(
        project: com.intellij.openapi.project.Project,
        psiFile: com.intellij.psi.PsiFile,
        document: com.intellij.openapi.editor.Document,
    ): List<HighlightInfo> {
        val highlightInfos = mutableListOf<HighlightInfo>()

        // Use DaemonCodeAnalyzer to get highlights from the highlighting pass
        val highlightInfoProcessor = { highlightInfo: com.intellij.codeInsight.daemon.impl.HighlightInfo ->
            highlightInfos.add(highlightInfo)
            true // continue processing
        }

        // This minimum is lower than the caller needs, so the caller's ERROR/WARNING check decides
        // what gets reported.
        val severity = HighlightSeverity.WEAK_WARNING
        DaemonCodeAnalyzerEx.processHighlights(
            document,
            project,
            severity,
            0,
            document.textLength,
            highlightInfoProcessor,
        )
        return highlightInfos.toList()
    }
}
