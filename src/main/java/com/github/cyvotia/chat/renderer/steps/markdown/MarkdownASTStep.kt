/*
 * Declares an abstract markdown step whose default transform passes the given AST node through
 * unchanged.
 */
package com.github.cyvotia.chat.renderer.steps.markdown

import com.github.cyvotia.chat.renderer.steps.TransformationStep
import org.intellij.markdown.ast.ASTNode

/**
 * Base class for markdown transformations.
 */
abstract class MarkdownASTStep : TransformationStep<ASTNode> {

    /**
     * Returns the very node passed in, so a subclass that does not override this leaves the tree
     * as is.
     */
    override fun transform(original: ASTNode) = original

}
