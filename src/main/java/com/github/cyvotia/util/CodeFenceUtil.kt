/*
 * Wraps code in a backtick fence one longer than its longest run of three or more backticks, at
 * least three, so the content cannot close the block early.
 */
package com.github.cyvotia.util

/**
 * 获取安全的代码围栏（```）以包裹代码块，避免代码内容中反引号冲突。
 */
object CodeFenceUtil {
    /**
     * 根据代码内容计算安全的围栏长度（最少3个反引号）。
     */
    fun getFenceForCodeBlock(code: String): String {
        val maxRun = Regex("(`{3,})")
            .findAll(code)
            .maxOfOrNull { it.groupValues[1].length }
            ?: 0
        // A run of four gives five; no run gives three.
        val fenceLength = maxOf(3, maxRun + 1)
        return "`".repeat(fenceLength)
    }

    /**
     * 用安全的代码围栏包裹代码内容。
     */
    fun wrapWithCodeFence(code: String): String {
        val fence = getFenceForCodeBlock(code)
        return "$fence\n$code\n$fence"
    }
}
