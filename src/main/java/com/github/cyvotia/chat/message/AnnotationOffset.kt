/*
 * Holds a start and an end integer offset as an immutable value type.
 */
package com.github.cyvotia.chat.message

data class AnnotationOffset(val start: Int, val end: Int)
