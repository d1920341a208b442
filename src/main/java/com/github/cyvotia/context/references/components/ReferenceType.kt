/*
 * Selects which removal listener a reference chip notifies when it is removed.
 */
package com.github.cyvotia.context.references.components

enum class ReferenceType {
    AGENT,
    CHAT
}
