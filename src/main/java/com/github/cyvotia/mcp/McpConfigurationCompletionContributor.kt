/*
 * Offers one completion, the ${input:your-token-key} placeholder, inside quoted JSON values of the
 * global mcp.json file. The contributor registers a provider for positions after a colon leaf
 * inside a quoted literal. The provider then filters by file name and by the path from
 * McpConfigurationService. On insertion it writes the placeholder and selects its key part, ready
 * to be typed over.
 */
package com.github.cyvotia.mcp

import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.platform.utils.file
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import java.io.File

class McpConfigurationCompletionContributor : CompletionContributor() {
    /**
     * Matches any element whose text starts and ends with a double quote, meaning a literal with
     * its quotes included; it must be the parent of the completion position.
     */
    private val jsonStringLiteralPattern: PsiElementPattern.Capture<PsiElement> =
        PlatformPatterns.psiElement()
            .withText(
                StandardPatterns.string()
                    .startsWith("\"")
            )
            .withText(StandardPatterns.string().endsWith("\""))

    init {
        // 只在字符串内容位置提供补全，而不是在引号位置
        extend(
            CompletionType.BASIC,
            PlatformPatterns.psiElement().afterLeaf(":").withParent(jsonStringLiteralPattern),
            McpTokenCompletionProvider(),
        )
    }

    private class McpTokenCompletionProvider : CompletionProvider<CompletionParameters>() {
        private val pattern = "\${input:your-token-key}"

        // 延迟获取全局配置文件
        private val globalConfigFile: File? by lazy {
            // Resolved on first use and cached, a null result included, for the life of this
            // provider; with null the path checks below never match, so nothing is offered.
            try {
                McpConfigurationService.getInstance().getConfigFile()
            } catch (e: Exception) {
                // 如果获取失败，返回 null
                null
            }
        }

        override fun addCompletions(
            parameters: CompletionParameters,
            context: ProcessingContext,
            result: CompletionResultSet,
        ) {
            val file = parameters.originalFile
            val fileName = file?.name ?: return

            // This cheap name check comes first, so other files never reach the path comparison.
            if (fileName != "mcp.json") {
                return
            }

            val editor = parameters.editor
            // A file matches if its absolute or canonical path equals the global file's, ignoring
            // case, so a symlinked path to the same file still qualifies.
            val currentFileName = editor.file?.path ?: return

            // 只在全局配置文件 mcp.json 中生效
            if (File(currentFileName).absolutePath.equals(globalConfigFile?.absolutePath, ignoreCase = true) ||
                File(currentFileName).canonicalPath.equals(globalConfigFile?.canonicalPath, ignoreCase = true)
            ) {
                // 添加自动补全选项
                result.addElement(
                    LookupElementBuilder.create(pattern)
                        .withPresentableText(pattern)
                        .withTypeText("MCP Input Token")
                        .withInsertHandler { context, item ->
                            val editor = context.editor
                            val document = editor.document
                            // The range from startOffset to tailOffset holds what the lookup
                            // inserted; it is overwritten with the full placeholder.
                            val startOffset = context.startOffset
                            val endOffset = context.tailOffset

                            // 替换新增的字符串
                            document.replaceString(startOffset, endOffset, pattern)

                            // 设置选中 your-token-key
                            editor.selectionModel.setSelection(
                                startOffset + 8, startOffset + pattern.length - 1,
                            )
                            // The pattern has 23 characters. Offset 8 skips "${input:" and length
                            // - 1 = 22 stops before "}", so your-token-key is selected and the
                            // caret sits just before the closing brace.
                            editor.caretModel.moveToOffset(
                                startOffset
                                    + pattern.length
                                    - 1,
                            )
                        },
                )
            }
        }
    }
}
