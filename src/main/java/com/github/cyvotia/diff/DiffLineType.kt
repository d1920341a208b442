/*
 * Marks each diff line as kept, added or removed.
 */
package com.github.cyvotia.diff

enum class DiffLineType {
    UNCHANGED, ADDED,  REMOVED
}
