/*
 * Pairs the markdown text with its AST; the root is mutable so AST steps can replace it.
 */
package com.github.cyvotia.chat.renderer

import org.intellij.markdown.ast.ASTNode

data class MarkdownASTEnvelope(
    val markdown: String,
    var astRoot: ASTNode
)
