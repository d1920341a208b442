package com.github.cyvotia.codeReview

/**
 * Currently only uncommitted changes are supported.
 */
enum class ReviewScope {
    /**
     * This is the sole constant, so every ReviewScope value is this one.
     */
    UNCOMMITTED_CHANGES
}
