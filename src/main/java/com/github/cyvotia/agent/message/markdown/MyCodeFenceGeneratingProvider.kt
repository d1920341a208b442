/*
 * Renders a fenced Markdown code block as pre/code HTML by walking the fence node's children
 * through a small state machine. Each child moves the current state to a next one, and a state's
 * process() runs only when it is entered, so opening tags, content text and closing tags are
 * emitted in child order. The opening pre tag gets the same data attributes as indented blocks,
 * plus the fence language when one is given. If the children end before a closing fence, the tags
 * are closed after the loop.
 */
package com.github.cyvotia.agent.message.markdown

import com.intellij.openapi.diagnostic.thisLogger
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.html.GeneratingProvider
import org.intellij.markdown.html.HtmlGenerator

class MyCodeFenceGeneratingProvider(val indexer: () -> Int) : GeneratingProvider {
    override fun processNode(visitor: HtmlGenerator.HtmlGeneratingVisitor, text: String, node: ASTNode) {
        // State machine based implementation to handle:
        // - Code fence content
        // - Optional language information
        // - EOL at the end of the content

        // So far, MarkdownAST will directly break the 'code fence' to following 3 parts:
        // 1. CODE_FENCE_START: the starting line of the code fence
        // 2. CODE_FENCE_CONTENT: the content of the code fence (one node per line, and there's an EOL node at the end of each line)
        // 3. CODE_FENCE_END: the ending line of the code fence
        //
        // EOL will be broken down into separate nodes, but this depends on the markdown parser implementation.

        val machine = StateMachine(visitor, text, node)

        // The machine starts in Init, which expects the opening fence as the first child.
        var state: State = machine.init()
        node.children.forEach { child ->
            val nextState = state.transition(child)
            // This is an identity check, so process() runs once per entered state. End returns
            // itself, so its closing tags are written only once, and children after the closing
            // fence produce no output.
            if (state !== nextState) {
                nextState.process()
            }
            state = nextState
        }

        // This covers a fence whose children stop without a CODE_FENCE_END, for example an
        // unterminated fence at the end of the text.
        if (state !is StateMachine.End) {
            // not with a proper end
            visitor.consumeTagClose("code")
            visitor.consumeTagClose("pre")
        }
    }

    /**
     * transition picks the state for the next child, and process emits output when that state is
     * entered; by default it emits nothing.
     */
    private interface State {
        fun transition(child: ASTNode): State
        fun process() {}
    }

    /**
     * Inner, so the states can reach the outer provider's indexer. The visitor, text and whole
     * fence node held here are shared by every state.
     */
    private inner class StateMachine(
        private val visitor: HtmlGenerator.HtmlGeneratingVisitor,
        private val text: String,
        private val node: ASTNode,
    ) {
        /**
         * Entering this state logs the stray node. The next child is handed to the origin state,
         * so the stray node is dropped and parsing resumes as if it had not been there.
         */
        inner class Unexpected(private val origin: State, private val node: ASTNode) : State {
            override fun transition(child: ASTNode): State {
                return origin.transition(child)
            }

            override fun process() {
                thisLogger().warn(
                    """
                    Unexpected Markdown node transition:
                    - Origin state: ${origin::class.simpleName}
                    - Encountered node type: ${node.type}
                    - Node text: ${HtmlGenerator.leafText(text, node).toString().trim()}
                    - Full markdown text: 
                    $text
                """.trimIndent()
                )
            }
        }

        inner class Init : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    MarkdownTokenTypes.CODE_FENCE_START -> {
                        Start()
                    }

                    else -> Unexpected(this, child)
                }
            }
        }

        inner class Start : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    MarkdownTokenTypes.FENCE_LANG -> {
                        // The language text is trimmed, so a fence line such as "``` kotlin "
                        // yields "kotlin".
                        Language(HtmlGenerator.leafText(text, child).toString().trim())
                    }

                    MarkdownTokenTypes.EOL -> {
                        FenceEOL()
                    }

                    else -> Unexpected(this, child)
                }
            }
        }

        inner class Language(val language: String) : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    MarkdownTokenTypes.EOL -> {
                        FenceEOL(language)
                    }

                    else -> Unexpected(this, child)
                }
            }
        }

        /**
         * Reached at the end of the opening fence line, and entering it opens the tags. An EOL
         * right after it means the first content line is blank.
         */
        inner class FenceEOL(val language: String? = null) : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    MarkdownTokenTypes.CODE_FENCE_CONTENT -> {
                        BlockContent(child)
                    }

                    MarkdownTokenTypes.EOL -> {
                        BlockContentEOL(child)
                    }

                    else -> Unexpected(this, child)
                }
            }

            override fun process() {
                // node here is the StateMachine's whole fence node, so the offsets span the entire
                // fence, not a single line.
                val attributes = mapOf(
                    "data-copilot-type" to "code-block",
                    "data-copilot-offset" to "${node.startOffset},${node.endOffset}",
                    "data-copilot-code-block-index" to indexer.next().toString(),
                ).let {
                    // Adds the language attribute only when the fence named one, e.g.
                    // data-copilot-code-language="kotlin".
                    if (language != null) {
                        it + ("data-copilot-code-language" to language)
                    } else {
                        it
                    }
                }.map { (key, value) -> "$key=\"$value\"" }.toTypedArray()
                visitor.consumeTagOpen(node, "pre", *attributes)
                visitor.consumeTagOpen(node, "code")
            }
        }

        /**
         * Its node shadows the fence node with one content child, whose text is written on entry.
         */
        inner class BlockContent(val node: ASTNode) : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    MarkdownTokenTypes.CODE_FENCE_CONTENT -> {
                        BlockContent(child)
                    }

                    MarkdownTokenTypes.EOL -> {
                        BlockContentEOL(child)
                    }

                    MarkdownTokenTypes.CODE_FENCE_END -> {
                        // The last content line had no trailing EOL, so End adds a newline before
                        // closing.
                        End(true)
                    }

                    else -> Unexpected(this, child)
                }
            }

            override fun process() {
                visitor.consumeHtml(HtmlGenerator.leafText(text, node, false))
            }
        }

        /**
         * Writes the text of a line-break node, so line breaks inside the code are kept.
         */
        inner class BlockContentEOL(val node: ASTNode) : State {
            override fun transition(child: ASTNode): State {
                return when (child.type) {
                    MarkdownTokenTypes.CODE_FENCE_CONTENT -> {
                        BlockContent(child)
                    }

                    MarkdownTokenTypes.EOL -> {
                        BlockContentEOL(child)
                    }

                    MarkdownTokenTypes.CODE_FENCE_END -> {
                        // The content already ended with a line break, so no extra newline is
                        // added.
                        End(false)
                    }

                    else -> Unexpected(this, child)
                }
            }

            override fun process() {
                visitor.consumeHtml(HtmlGenerator.leafText(text, node, false))
            }
        }

        /**
         * This state absorbs every later child; its process closes the code and pre tags.
         */
        inner class End(val appendNewLine: Boolean) : State {
            override fun transition(child: ASTNode): State {
                return this
            }

            override fun process() {
                if (appendNewLine) {
                    visitor.consumeHtml("\n")
                }
                visitor.consumeTagClose("code")
                visitor.consumeTagClose("pre")
            }
        }

        fun init(): State {
            return Init()
        }
    }
}
