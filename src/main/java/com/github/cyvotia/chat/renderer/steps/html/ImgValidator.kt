package com.github.cyvotia.chat.renderer.steps.html

import org.jsoup.nodes.Node
import kotlin.text.Regex

object ImgValidator : NodeValidator {
    private val allowedDomains = listOf(
        Regex("https?://raw\\.githubusercontent\\.com([/?#].*)?"),
        Regex("https?://private-user-images\\.githubusercontent\\.com([/?#].*)?"),
        Regex("https?://avatars\\.githubusercontent\\.com([/?#].*)?"),
        Regex("https?://gist\\.github\\.com/assets/.*"),
    )

    private fun validateSrc(src: String): Boolean {
        return try {
            allowedDomains.any { it.matches(src) }
        }
        catch (exception: Exception) {
            false
        }
    }

    private fun validateSrcset(srcset: String): Boolean {
        try {
            if(srcset.isEmpty()) return true
            val srcsetUrls = extractSrcset(srcset)

            return srcsetUrls.all { src ->
                allowedDomains.any { validateSrc(src) }
            }
        } catch (exception: Exception) {
            return false
        }
    }

    fun validate(src: String, srcset: String = ""): Boolean {
        return validateSrc(src) && validateSrcset(srcset)
    }

    private fun extractSrcset(srcset: String): List<String> {
        // For example, "a.png 1x, b.png 2x" becomes ["a.png", "b.png"]: each comma-separated entry
        // keeps only the text before its first space.
        return srcset.split(",")
            .map { it.trim() }
            .map { it.split(" ").first() }
    }

    override fun isValid(node: Node): Boolean {
        val src = node.attr("src")
        val srcset = node.attr("srcset")

        return validate(src, srcset)
    }
}
