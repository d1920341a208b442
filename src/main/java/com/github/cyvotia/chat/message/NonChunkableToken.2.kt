package com.github.cyvotia.chat.message

/**
 * Tokens are scanned in set order and each token's matches are appended as a group, so the result
 * is not sorted by position and may overlap.
 */
fun Set<NonChunkableToken>.find(str: String): List<NonChunkableTokenMatch> {
    val matches = mutableListOf<NonChunkableTokenMatch>()

    for (token in this) {
        matches.addAll(token.find(str))
    }

    return matches
}

/**
 * setOf keeps the argument order and drops duplicate tokens.
 */
fun NonChunkableTokens(vararg tokens: NonChunkableToken) = setOf(*tokens)
