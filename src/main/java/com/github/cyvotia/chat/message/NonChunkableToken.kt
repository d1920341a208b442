/*
 * Finds text spans that each regex marks as not to be split, such as a JSDoc tag with its next
 * word, and joins the matches of every token in a set.
 */
package com.github.cyvotia.chat.message

data class NonChunkableToken(
    val regex: Regex
) {
    companion object {
        val JSDOC_ANNOTATION = NonChunkableToken(Regex("(@\\S+\\s+\\S+)"))
    }

    fun find(str: String): List<NonChunkableTokenMatch> {
        val matches = mutableListOf<NonChunkableTokenMatch>()
        regex.findAll(str).forEach {
            // Both offsets are inclusive: range.last is the index of the last matched character.
            matches.add(NonChunkableTokenMatch(it.value, it.range.first, it.range.last))
        }
        return matches
    }
}

fun Set<NonChunkableToken>.find(str: String): List<NonChunkableTokenMatch> {
    val matches = mutableListOf<NonChunkableTokenMatch>()

    for (token in this) {
        matches.addAll(token.find(str))
    }

    return matches
}

fun NonChunkableTokens(vararg tokens: NonChunkableToken) = setOf(*tokens)
