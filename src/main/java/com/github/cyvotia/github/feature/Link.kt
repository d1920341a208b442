/*
 * Holds a link's display text and URL as an immutable value.
 */
package com.github.cyvotia.github.feature

internal data class Link(val text: String, val url: String)
