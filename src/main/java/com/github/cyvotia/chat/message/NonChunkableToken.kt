package com.github.cyvotia.chat.message

/**
 * Regex for text spans that must stay whole when text is split.
 */
data class NonChunkableToken(
    val regex: Regex
) {
    companion object {
        val JSDOC_ANNOTATION = NonChunkableToken(Regex("(@\\S+\\s+\\S+)"))
    }

    fun find(str: String): List<NonChunkableTokenMatch> {
        val matches = mutableListOf<NonChunkableTokenMatch>()
        regex.findAll(str).forEach {
            // range.last is inclusive: "@param x" in "a @param x" gives start 2, end 9.
            matches.add(NonChunkableTokenMatch(it.value, it.range.first, it.range.last))
        }
        return matches
    }
}
