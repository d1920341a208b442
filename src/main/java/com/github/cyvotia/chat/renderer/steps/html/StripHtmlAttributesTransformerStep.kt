package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Document

/**
 * Remove attributes from HTML elements: whitelisted elements keep only their allowed attributes,
 * all other elements keep only data-copilot.* attributes.
 */
class StripHtmlAttributesTransformerStep : HtmlDocumentTransformerStep() {

    /**
     * Per-element whitelist of allowed attributes.
     * All other attributes will be removed from the element.
     */
    private val allowedAttributes =
        mapOf("a" to listOf("href"), "img" to listOf("src", "alt"), "input" to listOf("type", "checked", "disabled"))

    override fun transform(original: Document): Document {
        // "*" matches every element, including html and body.
        original.select("*").forEach { element ->
            // For elements not in the whitelist, remove all attributes except data-copilot.*
            if (!allowedAttributes.keys.contains(element.nodeName())) {
                // This is a prefix match, so any name beginning with "data-copilot" is kept.
                element.attributes().removeAll { !it.key.startsWith("data-copilot") }
            } else {
                // Whitelisted elements lose data-copilot attributes too. <a href="x"
                // target="_blank"> becomes <a href="x">.
                element.attributes()
                    .filter { !allowedAttributes[element.nodeName()]!!.contains(it.key) }
                    .map { it.key }
                    .forEach {
                        // Keys are collected first, so attributes are not removed while being
                        // iterated.
                        element.removeAttr(it)
                    }
            }
        }

        return original
    }
}
