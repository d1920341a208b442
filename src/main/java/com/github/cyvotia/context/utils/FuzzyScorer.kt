package com.github.cyvotia.context.utils

/**
 * Character subsequence fuzzy scorer with neighbor bonuses, camelCase/separator boundary bonuses,
 * and fixed high scores for exact and prefix matches.
 *
 * Case-insensitive comparison uses locale-independent lowercasing.
 */
object FuzzyScorer {

    private const val NO_MATCH = 0

    fun score(target: String, query: String): Int {
        if (target.isEmpty() || query.isEmpty()) return NO_MATCH
        // A longer query cannot fit as a subsequence of the target.
        if (target.length < query.length) return NO_MATCH

        val qLower = query.lowercase()
        val tLower = target.lowercase()

        // Cheap short-circuits for the most common cases so the DP only runs on real subsequence queries.
        if (tLower == qLower) return 262144
        // Example: query "fo" on target "Foo" scores 131072 + 2 * 10 = 131092.
        if (tLower.startsWith(qLower)) return 131072 + query.length * 10

        val qLen = query.length
        val tLen = target.length
        // Flat row-major arrays of size qLen * tLen.
        val scores = IntArray(qLen * tLen)
        val runs = IntArray(qLen * tLen)

        for (qi in 0 until qLen) {
            val qChOrig = query[qi]
            val qChLower = qLower[qi]
            for (ti in 0 until tLen) {
                val current = scoreIndex(tLen, qi, ti)
                // Each cell holds the best score for query[0..qi] within target[0..ti]. Left skips
                // this target character and diag extends the match by one.
                val left = if (ti > 0) scores[current - 1] else 0
                val diag = if (qi > 0 && ti > 0) scores[scoreIndex(tLen, qi - 1, ti - 1)] else 0
                var best = if (left > diag) left else diag
                var runLen = 0

                val tChLower = tLower[ti]
                if (charsEqual(qChLower, tChLower) && (qi == 0 || diag > 0)) {
                    var s = 1
                    // A run only continues through the diagonal cell, so a match reached via left
                    // starts a new run.
                    val prevRun = if (qi > 0 && ti > 0) runs[scoreIndex(tLen, qi - 1, ti - 1)] else 0
                    runLen = prevRun + 1
                    if (prevRun > 0) {
                        // The first three characters of the previous run earn 6 each, the rest 3 each,
                        // so long contiguous runs grow more slowly.
                        val inner = if (prevRun > 3) 3 else prevRun
                        // Worked example: prevRun 5 gives 3 * 6 + 2 * 3 = 24 extra points for this
                        // character.
                        s += inner * 6 + (prevRun - inner) * 3
                    }
                    // Matching is case-insensitive, so an exact-case hit earns one extra point.
                    if (qChOrig == target[ti]) s += 1
                    if (ti == 0) {
                        s += 8
                    } else {
                        val prev = target[ti - 1]
                        if (isSeparator(prev)) s += 5
                        else if (isCamelBoundary(prev, target[ti])) s += 3
                    }
                    s += diag
                    if (s > best) best = s
                }

                scores[current] = best
                runs[current] = runLen
            }
        }

        return scores[qLen * tLen - 1]
    }

    private inline fun charsEqual(a: Char, b: Char): Boolean {
        if (a == b) return true
        // Treat / and \ as equivalent so either separator in a path can match either in the other.
        return when (a) {
            '/', '\\' -> b == '/' || b == '\\'
            else -> false
        }
    }

    private fun isSeparator(c: Char): Boolean =
        c == '/' || c == '\\' || c == '_' || c == '-' || c == ' ' || c == '.'

    private fun isCamelBoundary(prev: Char, curr: Char): Boolean =
        prev.isLowerCase() && curr.isUpperCase()

    private inline fun scoreIndex(tLen: Int, i: Int, j: Int) = i * tLen + j
}
