/*
 * Pairs a matched token with the start and end indices where it was found.
 */
package com.github.cyvotia.chat.message

data class NonChunkableTokenMatch(val token: String, val startIndex: Int, val endIndex: Int)
