/*
 * A generic contract for a popup: an enabled check, moving the highlight, selecting an item and
 * closing.
 */
package com.github.cyvotia.chat.input

interface PopupController<T> {

    fun isPopupEnabled(): Boolean

    fun close()

    fun highlightPrevious()

    fun highlightNext()

    fun select(item: T? = null)
}
