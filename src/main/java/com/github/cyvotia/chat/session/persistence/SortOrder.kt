/*
 * Names an ascending or descending direction as a two-value enum.
 */
package com.github.cyvotia.chat.session.persistence

enum class SortOrder {
    ASCENDING,
    DESCENDING,
}
