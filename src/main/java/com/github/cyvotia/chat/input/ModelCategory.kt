/*
 * Sorts models into four groups, and toString returns the display label for each group.
 */
package com.github.cyvotia.chat.input

enum class ModelCategory {
    PREMIUM,
    STANDARD,
    OTHER,
    AUTO;

    override fun toString(): String = when (this) {
        PREMIUM -> "Premium Models"
        STANDARD -> "Standard Models"
        OTHER -> "Other Models"
        AUTO -> "Auto Model"
    }
}
