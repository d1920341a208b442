/*
 * Contract for deciding whether a Jsoup node may stay an element.
 */
package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Node

interface NodeValidator {
    fun isValid(node: Node): Boolean;
}
