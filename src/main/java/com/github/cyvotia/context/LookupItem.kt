/*
 * Immutable search result; only id and displayName are required.
 */
package com.github.cyvotia.context

import javax.swing.Icon

data class LookupItem(
    val id: String,
    val displayName: String,
    val description: String = "",
    val icon: Icon? = null,
    val data: Any? = null
)
