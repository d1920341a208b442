/*
 * Declares one callback, onSelected, for types that react to becoming selected.
 */
package com.github.cyvotia.platform.action

interface ToggleActionSelected {
    fun onSelected()
}
