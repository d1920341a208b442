package com.github.cyvotia.chat.formatting

import com.github.cyvotia.chat.renderer.MarkdownASTEnvelope
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

object Markdown {

    /**
     * Takes raw markdown string and returns its AST and raw markdown string.
     */
    private fun getMarkdownAst(rawMarkdown: String): MarkdownASTEnvelope {
        // Trimming happens before parsing, so every AST offset points into the trimmed text.
        // Substrings must be taken from the envelope's markdown, never from rawMarkdown.
        val markdown = rawMarkdown.trim()
        val flavour = GFMFlavourDescriptor()
        return MarkdownASTEnvelope(markdown, MarkdownParser(flavour).buildMarkdownTreeFromString(markdown))
    }

    /**
     * Takes raw markdown string and returns a list of MarkdownPartials with its start and end offsets, some also have language.
     */
    fun decomposeASTtoPartialOffsets(rawMarkdown: String): List<MarkdownPartial> {
        val partials = mutableListOf<MarkdownPartial>()
        val astEnvelope = getMarkdownAst(rawMarkdown)
        val typeCounts = mutableMapOf<MarkdownType, Int>()

        if (astEnvelope.astRoot.children.isEmpty()) return partials
        astEnvelope.astRoot.children.forEach { child ->
            val type = getMarkdownType(child)
            if (type == MarkdownType.CODE_BLOCK) {
                // Block indices are zero-based because the count starts at -1. Empty fences still
                // advance it, so indices of added partials can skip numbers. For example, with
                // fences empty, full, full, the added blocks get indices 1 and 2.
                val codeBlockProperties = getCodeBlockProperties(child, astEnvelope.markdown)

                // Count the number of code blocks
                typeCounts[MarkdownType.CODE_BLOCK] = typeCounts.getOrDefault(MarkdownType.CODE_BLOCK, -1) + 1

                // If the code block is not empty, add it to the partials
                if (child.children.any { it.type == MarkdownTokenTypes.CODE_FENCE_CONTENT }) {
                    partials.add(
                        MarkdownPartial(
                            start = codeBlockProperties.startOffset,
                            end = codeBlockProperties.endOffset,
                            type = MarkdownType.CODE_BLOCK,
                            language = codeBlockProperties.language,
                            index = typeCounts.getOrDefault(MarkdownType.CODE_BLOCK, 0)
                        )
                    )
                }
            }
            else {
                // If the previous partial is the same type, merge them
                if (partials.isNotEmpty() && partials.last().type == type) {
                    // Any run of consecutive non-fence top-level nodes is folded into one partial
                    // by extending its end. Only code blocks split markdown partials.
                    partials.last().end = child.endOffset
                }
                else {
                    partials.add(
                        MarkdownPartial(
                            start = child.startOffset,
                            end = child.endOffset,
                            type = type,
                        )
                    )
                }
            }
        }

        // Add the content to the partials
        partials.forEach { partial ->
            // A code block keeps its first line's indent: only the line breaks before it are trimmed.
            partial.content = astEnvelope.markdown.substring(partial.start, partial.end)
                .let { if (partial.type == MarkdownType.CODE_BLOCK) it.trimStart('\r', '\n').trimEnd() else it.trim() }
        }

        return partials
    }

    data class CodeBlockProperties(
        var language: String? = null,
        var startOffset: Int = 0,
        var endOffset: Int = 0
    )

    private fun getCodeBlockProperties(node: ASTNode, markdown: String): CodeBlockProperties {
        val codeBlockProperties = CodeBlockProperties()
        for ((index, child) in node.children.withIndex()) {
            when (child.type) {
                MarkdownTokenTypes.FENCE_LANG -> {
                    codeBlockProperties.language = markdown.substring(child.startOffset, child.endOffset).trim()
                }
                MarkdownTokenTypes.CODE_FENCE_START -> {
                    // Content starts after the language tag when one follows the opening fence.
                    // The newline after it is left in and later removed by trim().
                    codeBlockProperties.startOffset = if (node.children.size > index + 1 && node.children[index + 1].type == MarkdownTokenTypes.FENCE_LANG) {
                        node.children[index + 1].endOffset
                    }
                    else {
                        child.endOffset
                    }
                }
                MarkdownTokenTypes.CODE_FENCE_END -> {
                    codeBlockProperties.endOffset = child.startOffset
                }
                else -> {}
            }
        }

        // If the code block is not closed, set the end offset to the end of the node
        if (codeBlockProperties.endOffset == 0) {
            codeBlockProperties.endOffset = node.endOffset
        }

        return codeBlockProperties
    }


    private fun getMarkdownType(node: ASTNode): MarkdownType {
        return when (node.type) {
            MarkdownElementTypes.CODE_FENCE -> MarkdownType.CODE_BLOCK
            else -> MarkdownType.MARKDOWN
        }
    }

    /**
     * start is fixed but end can grow through merging, and content is filled in only after all
     * offsets are settled.
     */
    data class MarkdownPartial(
        val start: Int = 0,
        var end: Int = 0,
        var content: String = "",
        val type: MarkdownType = MarkdownType.MARKDOWN,
        val language: String? = null,
        val index: Int = 0
    )

    enum class MarkdownType {
        MARKDOWN,
        CODE_BLOCK
    }
}
