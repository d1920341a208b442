package com.github.cyvotia.nes.utils

/**
 * Line diff between an original text and a suggestion, for the next-edit-suggestion popup. Lines
 * are matched by longest common subsequence; within a changed run, a deleted and an added line
 * that share most of their characters become one MODIFIED line carrying the character ranges that
 * changed.
 */
class DiffCalculator {

    enum class LineType { UNCHANGED, ADDED, DELETED, MODIFIED }

    enum class ChangeType { ADDED, DELETED }

    /**
     * A changed character range [startOffset, endOffset) of DiffLine.text.
     */
    data class InlineChange(val startOffset: Int, val endOffset: Int, val type: ChangeType)

    /**
     * One shown line. For MODIFIED lines text is the new line and inlineChanges mark the
     * characters that were added to it.
     */
    data class DiffLine(
        val text: String,
        val type: LineType,
        val inlineChanges: List<InlineChange> = emptyList(),
    )

    fun calculateInlineDiff(original: String, suggestion: String): List<DiffLine> {
        val oldLines = original.lines()
        val newLines = suggestion.lines()
        val result = mutableListOf<DiffLine>()
        val deleted = mutableListOf<String>()
        val added = mutableListOf<String>()

        fun flush() {
            result.addAll(pairChangedLines(deleted, added))
            deleted.clear()
            added.clear()
        }

        val lcs = lcsTable(oldLines, newLines)
        var i = 0
        var j = 0
        while (i < oldLines.size || j < newLines.size) {
            when {
                i < oldLines.size && j < newLines.size && oldLines[i] == newLines[j] -> {
                    flush()
                    result.add(DiffLine(newLines[j], LineType.UNCHANGED))
                    i++
                    j++
                }
                j < newLines.size && (i >= oldLines.size || lcs[i][j + 1] >= lcs[i + 1][j]) -> {
                    added.add(newLines[j])
                    j++
                }
                else -> {
                    deleted.add(oldLines[i])
                    i++
                }
            }
        }
        flush()
        return result
    }

    /**
     * lcs[i][j] is the length of the longest common subsequence of old[i..] and new[j..].
     */
    private fun lcsTable(old: List<String>, new: List<String>): Array<IntArray> {
        val table = Array(old.size + 1) { IntArray(new.size + 1) }
        for (i in old.indices.reversed()) {
            for (j in new.indices.reversed()) {
                table[i][j] = if (old[i] == new[j]) table[i + 1][j + 1] + 1 else maxOf(table[i + 1][j], table[i][j + 1])
            }
        }
        return table
    }

    /**
     * Pairs the i-th deleted with the i-th added line when they are similar; the rest stay plain
     * deletions (listed first) and additions.
     */
    private fun pairChangedLines(deleted: List<String>, added: List<String>): List<DiffLine> {
        val lines = mutableListOf<DiffLine>()
        val pairs = minOf(deleted.size, added.size)
        val modified = mutableListOf<DiffLine>()
        for (k in 0 until pairs) {
            val change = inlineChange(deleted[k], added[k])
            if (change != null) {
                modified.add(DiffLine(added[k], LineType.MODIFIED, listOfNotNull(change.takeIf { it.endOffset > it.startOffset })))
            } else {
                lines.add(DiffLine(deleted[k], LineType.DELETED))
                modified.add(DiffLine(added[k], LineType.ADDED))
            }
        }
        deleted.drop(pairs).forEach { lines.add(DiffLine(it, LineType.DELETED)) }
        lines.addAll(modified)
        added.drop(pairs).forEach { lines.add(DiffLine(it, LineType.ADDED)) }
        return lines
    }

    /**
     * The range of newLine that differs from oldLine after their common prefix and suffix, or null
     * when the two lines share less than half of the longer one.
     */
    private fun inlineChange(oldLine: String, newLine: String): InlineChange? {
        val prefix = oldLine.commonPrefixWith(newLine).length
        val maxSuffix = minOf(oldLine.length, newLine.length) - prefix
        val suffix = oldLine.drop(prefix).commonSuffixWith(newLine.drop(prefix)).length.coerceAtMost(maxSuffix)
        val shared = prefix + suffix
        if (shared * 2 < maxOf(oldLine.length, newLine.length)) return null
        return InlineChange(prefix, newLine.length - suffix, ChangeType.ADDED)
    }
}
