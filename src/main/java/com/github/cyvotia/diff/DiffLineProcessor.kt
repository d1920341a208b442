/*
 * Turns two line lists into a flat sequence of unchanged, removed and added lines using the
 * platform line comparison, given at most 200 ms. Fragments are walked in order with a cursor into
 * the original lines. For each fragment, the untouched lines before it are emitted, then its
 * removed originals, then its replacement lines from the updated list.
 */
package com.github.cyvotia.diff

import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.util.BackgroundTaskUtil

object DiffLineProcessor {
    fun generateDiffLines(originalLines: List<String>, updatedLines: List<String>): List<DiffLine> {
        val diffLines = ArrayList<DiffLine>()
        try {
            val comparisonManager = ComparisonManager.getInstance()
            // Both lists are joined with newlines and compared; if the result is null, the loop is
            // skipped and only the trimming step runs.
            val lineFragments = BackgroundTaskUtil.tryComputeFast({ indicator -> comparisonManager.compareLines(
                originalLines.joinToString("\n"),
                updatedLines.joinToString("\n"),
                ComparisonPolicy.DEFAULT,
                indicator
            ) }, 200)
            // Cursor into originalLines; every index before it has already been emitted.
            var currentLine = 0

            lineFragments?.forEach { fragment ->
                while (currentLine < fragment.startLine1) {
                    // Indices past the original list emit nothing, but the cursor still advances.
                    if (currentLine < originalLines.size) {
                        diffLines.add(DiffLine(DiffLineType.UNCHANGED, originalLines[currentLine]))
                    }
                    currentLine++
                }

                // Example: startLine1 2 and endLine1 4 emit originals 2 and 3 as REMOVED.
                for (i in currentLine until fragment.endLine1) {
                    if (i < originalLines.size) {
                        diffLines.add(DiffLine(DiffLineType.REMOVED, originalLines[i]))
                    }
                }


                for (j in fragment.startLine2 until fragment.endLine2) {
                    if (j < updatedLines.size) {
                        diffLines.add(DiffLine(DiffLineType.ADDED, updatedLines[j]))
                    }
                }

                // Jump past the replaced original range so the next gap starts right after it.
                currentLine = fragment.endLine1
            }
            return removeLastDiffLineTypeRemoved(diffLines)
        } catch (e: ProcessCanceledException) {
            throw e
        } catch (_: Exception) {
            return listOf()
        }
    }

    /**
     * Only the very last entry is checked, and at most one entry is dropped.
     */
    private fun removeLastDiffLineTypeRemoved(diffLines: List<DiffLine>): List<DiffLine> {
        if (diffLines.isNotEmpty()
            && diffLines.last().type == DiffLineType.REMOVED
            && diffLines.last().content.length == 0) {
                return diffLines.dropLast(1).toMutableList()
        }
        return diffLines
    }

    fun areAllDiffLinesUnchanged(diffLines: List<DiffLine>): Boolean {
        // An empty list also counts as all unchanged.
        return diffLines.all { it.type == DiffLineType.UNCHANGED }
    }
}
